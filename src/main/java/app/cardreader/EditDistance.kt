package app.cardreader

import kotlin.math.min

object EditDistance {

    /*
    returns the edit (Levenshtein) distance between the given text
    and the issuer line printed on Omani ID cards
    */
    fun editDistance(word1: String): Int {

        val word2 = "ROYAL OMAN POLICE D.G. OF CIVIL STATUS" // Target string we're comparing against
        val n: Int = word1.length
        val m: Int = word2.length
        val dp = Array(n + 1) { IntArray(m + 1) }
        for (i in 0..n) {
            for (j in 0..m) {
                if (i == 0) {
                    dp[i][j] = j
                } else if (j == 0) {
                    dp[i][j] = i
                } else {
                    // Deletion, insertion or substitution; the comparison is case-sensitive, so
                    // lowercase text counts every letter as a substitution.
                    dp[i][j] = min(
                        dp[i - 1][j] + 1, min(
                            dp[i][j - 1] + 1,
                            dp[i - 1][j - 1] + if (word1[i - 1] == word2[j - 1]) 0 else 1
                        )
                    )
                }
            }
        }
        return dp[word1.length][word2.length]
    }
}
