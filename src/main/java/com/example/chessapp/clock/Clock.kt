package com.example.chessapp.clock

import com.example.chessapp.engine.PieceColor

enum class TimeControl(val millis: Long, val label: String) {
    BLITZ_5_0(5 * 60_000L, "5+0"),
    RAPID_10_0(10 * 60_000L, "10+0"),
    /**
     * 100L keeps the product a Long: 3,153,600,000,000 ms would overflow an Int.
     */
    UNLIMITED(100L * 365 * 24 * 3_600_000, "∞"), // ~100 years: effectively no limit
}

/** Remaining time per side; [running] is the side whose clock ticks (null = stopped). */
data class ClockState(val whiteMillis: Long, val blackMillis: Long, val running: PieceColor? = null)
