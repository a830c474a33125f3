package com.vellero.justaminute

// Spoken challenge phrases (pure, unit-testable).
object ChallengePhrases {
    /** "X has challenged Y". */
    fun of(challenger: String, target: String) = "$challenger has challenged $target"
    /** Post-challenge ruling; [upheldChallenge] picks the upheld or denied wording. */
    fun ruling(upheldChallenge: Boolean, chairman: String, winner: String) =
        if (upheldChallenge) "$chairman has upheld the challenge — $winner takes the subject!"
        else "$chairman has denied the challenge — $winner continues!"
}
