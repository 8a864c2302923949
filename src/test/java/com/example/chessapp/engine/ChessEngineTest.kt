/*
 * Checks move generation, move application and the game-status rules on FEN positions, then the
 * AI's choices at every difficulty. play folds UCI moves over a board, asserting each is legal
 * before applying it. Boards such as ep are reused after moves were played from them.
 */
package com.example.chessapp.engine

import com.example.chessapp.ai.*
import com.example.chessapp.engine.ChessEngine.applyMove
import com.example.chessapp.engine.ChessEngine.legalMoves
import com.example.chessapp.engine.ChessEngine.status
import com.example.chessapp.engine.GameStatus.*
import org.junit.Assert.*
import org.junit.Test

class ChessEngineTest {
    private fun fen(f: String) = Board.fromFen(f)
    private fun legal(b: Board, uci: String) = Move.fromUci(uci)!! in legalMoves(b)
    /**
     * The UCI text is the assertion message, so a failure names the illegal move.
     */
    private fun play(b: Board, vararg ms: String) = ms.fold(b) { x, u -> assertTrue(u, legal(x, u)); applyMove(x, Move.fromUci(u)!!) }

    @Test fun rules() {
        val start = Board.initial()
        // 16 pawn moves plus 4 knight moves.
        assertEquals(20, legalMoves(start).size)
        val c = fen("3rk3/8/8/8/8/8/8/R3K2R w KQ - 0 1") // d8 rook guards d1
        // The king lands on g1 and the rook on f1, index 5. e1c1 passes d1, which the d8 rook
        // covers.
        assertEquals(Piece(PieceType.ROOK, PieceColor.WHITE), play(c, "e1g1")[5])
        assertFalse(legal(c, "e1c1"))
        val ep = play(fen("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1"), "d7d5")
        // d7d5 passes the e5 pawn, so e5d6 takes en passant and empties d5 (4 * 8 + 3 = 35). After
        // two other moves that right has lapsed.
        assertNull(play(ep, "e5d6")[35])
        assertFalse(legal(play(ep, "e1d1", "e8d8"), "e5d6"))
        val pr = fen("k7/4P3/8/8/8/8/8/4K3 w - - 0 1")
        // Four promotion choices share e7 (52) to e8 (60), and a Move with no piece given promotes
        // to a queen.
        assertEquals(4, legalMoves(pr).count { it.from == 52 && it.to == 60 })
        assertEquals(Piece(PieceType.QUEEN, PieceColor.WHITE), applyMove(pr, Move(52, 60))[60])
        assertEquals(CHECKMATE, status(play(start, "f2f3", "e7e5", "g2g4", "d8h4")))
        assertEquals(STALEMATE, status(fen("k7/8/1Q6/8/8/8/8/7K b - - 0 1")))
        val r = fen("4k3/8/8/8/8/8/8/R3K3 w - - 99 1")
        assertEquals(ONGOING, status(r))
        // The halfmove clock is 99, and the rook move brings it to 100.
        assertEquals(DRAW_50_MOVES, status(play(r, "a1a2")))
        val knights = arrayOf("g1f3", "g8f6", "f3g1", "f6g8")
        val twice = play(start, *knights)
        assertEquals(ONGOING, status(twice))
        // Each cycle returns to the start position, so after two cycles it has appeared three
        // times.
        assertEquals(DRAW_REPETITION, status(play(twice, *knights)))
        assertEquals(DRAW_MATERIAL, status(fen("4k3/8/8/8/8/8/8/2B1K3 w - - 0 1")))
    }

    @Test fun aiTakesAHangingQueenAndMates() {
        for (d in AiDifficulty.entries) {
            // The d4 rook takes the undefended queen on d5, and a1a8 mates on the back rank.
            assertEquals("d4d5", ChessAi.bestMove(fen("4k3/8/8/3q4/3R4/8/8/4K3 w - - 0 1"), d)?.toUci())
            val b = fen("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1")
            assertEquals(CHECKMATE, status(applyMove(b, ChessAi.bestMove(b, d)!!)))
        }
    }
}
