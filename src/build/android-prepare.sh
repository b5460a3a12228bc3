#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# unpacked every AAR into target/aar/{main,test}/<artifact>/. It
#  1. puts each AAR's classes.jar (+ libs/*.jar) on the class path by unzipping it into
#     target/classes (compile-scope AARs) or target/test-classes (test/runtime AARs),
#  2. compiles the SDK's res/ together with every AAR's res/ with Debian's aapt (API 29
#     framework-res), producing R.java for the SDK package and each library package, and
#     the binary resource APK that Robolectric loads,
#  3. copies src/main/java less the excluded files to target/generated-sources/main-java,
#  4. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BUILD_DIR=${1:?target dir}; PKG=${2:?android package}; BASE=${3:?basedir}; EXCLUDED=${4:-}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAR_DIR=$BUILD_DIR/aar
OUT=$BUILD_DIR/android
GEN=$BUILD_DIR/generated-sources/aapt
command -v aapt >/dev/null || { echo "aapt missing: run 'apt-get install aapt android-framework-res' (see build.sh)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/res" "$GEN" "$BUILD_DIR/classes" "$BUILD_DIR/test-classes"

# 0. the SDK's sources, less the files the pom leaves out of the compile -----------------------
SRC=$BUILD_DIR/generated-sources/main-java
rm -rf "$SRC"; mkdir -p "$SRC"; cp -a "$BASE/src/main/java/." "$SRC/"
for f in $EXCLUDED; do rm -f "$SRC/$f"; done

# unpack the AARs copied by maven-dependency-plugin ----------------------------------------
for scope in main test; do
  for f in "$AAR_DIR/$scope"/*.aar; do
    [ -f "$f" ] || continue
    d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
  done
done

# 1. classes -------------------------------------------------------------------------------
merge_classes() { # <aar dir> <dest>
  local d=$1 dest=$2 name; name=$(basename "$d")
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    local tmp; tmp=$(mktemp -d)
    unzip -qo "$jar" -d "$tmp"
    rm -f "$tmp"/META-INF/MANIFEST.MF "$tmp"/META-INF/*.SF "$tmp"/META-INF/*.RSA "$tmp"/META-INF/*.DSA
    # Kotlin finds top-level functions through META-INF/<module>.kotlin_module: keep every copy
    for km in "$tmp"/META-INF/*.kotlin_module; do
      [ -f "$km" ] && mv "$km" "$tmp/META-INF/${name}__$(basename "$km")"
    done
    cp -a "$tmp"/. "$dest"/; rm -rf "$tmp"
  done
}
for scope in main test; do
  dest=$BUILD_DIR/classes; [ $scope = test ] && dest=$BUILD_DIR/test-classes
  for f in "$AAR_DIR/$scope"/*.aar; do [ -f "$f" ] && merge_classes "${f%.aar}" "$dest"; done
done

# 2. resources -----------------------------------------------------------------------------
# framework attributes newer than API 29 that modern AARs mention; aapt -I framework-res (29)
# does not know them, and Robolectric never needs them: drop them from the library copies.
NEWER_ATTRS='lStar'
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for f in "$AAR_DIR"/main/*.aar "$AAR_DIR"/test/*.aar; do
  [ -f "$f" ] || continue; d=${f%.aar}
  name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -a "$d/res" "$OUT/res/$name"
    # aapt2-only shorthand in values files: <id name="x"/>  ->  <item type="id" name="x"/>
    find "$OUT/res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    { grep -rlE "android:($NEWER_ATTRS)" "$OUT/res/$name" || true; } | while read -r f; do
      sed -i -E "/<attr name=\"android:($NEWER_ATTRS)\"[^>]*\/>/d; s/ android:($NEWER_ATTRS)=\"[^\"]*\"//g" "$f"
    done
    RES_ARGS+=(-S "$OUT/res/$name")
  fi
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
mkdir -p "$OUT/assets"; [ -d "$BASE/src/main/assets" ] && cp -a "$BASE/src/main/assets/." "$OUT/assets/"
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$OUT/AndroidManifest.xml" "${RES_ARGS[@]}" -A "$OUT/assets" \
  -I "$FRAMEWORK_RES" -J "$GEN" --custom-package "$PKG" --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_" > "$OUT/aapt.log" 2>&1 || { cat "$OUT/aapt.log" >&2; exit 1; }

# 3. Robolectric's build-system contract ---------------------------------------------------
mkdir -p "$BUILD_DIR/test-classes/com/android/tools"
cat > "$BUILD_DIR/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-prepare: $(ls "$AAR_DIR"/main/*.aar | wc -l) main + $(ls "$AAR_DIR"/test/*.aar 2>/dev/null | wc -l) test AARs, ${#PKGS[@]} R packages"
