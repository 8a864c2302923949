package com.example.chessapp.ai

import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import org.junit.Assert.assertEquals
import org.junit.Test

class ChessAiTest {
    @Test fun takesHangingQueenAndMates() {
        for (d in AiDifficulty.entries) {
            assertEquals("d4d5", ChessAi.bestMove(Board.fromFen("4k3/8/8/3q4/3R4/8/8/4K3 w - - 0 1"), d)?.toUci())
            val b = Board.fromFen("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1")
            assertEquals(GameStatus.CHECKMATE, ChessEngine.status(ChessEngine.applyMove(b, ChessAi.bestMove(b, d)!!)))
        }
    }
}
