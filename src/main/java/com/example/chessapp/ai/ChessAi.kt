/*
 * Chooses a computer move by negamax with alpha-beta pruning, scoring positions by material from
 * the point of view of the side to move. bestMove searches each root move in capture-first order
 * to the difficulty's depth in plies, and search plays moves through ChessEngine.next without
 * recording history.
 */
package com.example.chessapp.ai

import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceType

enum class AiDifficulty(val depth: Int) { EASY(1), MEDIUM(2), HARD(3) }

object ChessAi {
    private val VALUE = intArrayOf(0, 900, 500, 330, 320, 100) // by PieceType.ordinal
    private const val MATE = 1_000_000

    // Negamax alpha-beta on material; faster mates score higher. Null when no legal move.
    fun bestMove(board: Board, difficulty: AiDifficulty): Move? {
        var best: Move? = null
        var alpha = -MATE
        for (m in ordered(board)) {
            // The child gets minus the best score as its beta, so lines that cannot beat it are
            // cut off. The strict greater-than keeps the first of several equal moves.
            val score = -search(ChessEngine.next(board, m, false), difficulty.depth - 1, -MATE, -alpha, 1)
            if (best == null || score > alpha) { alpha = score; best = m }
        }
        return best
    }

    private fun search(b: Board, depth: Int, a: Int, beta: Int, ply: Int): Int {
        val check = ChessEngine.isInCheck(b, b.sideToMove)
        if (depth <= 0 && !check) return eval(b) // leaves look for mate only when in check
        val moves = ordered(b)
        // Being mated at ply 1 scores -999999 and at ply 3 scores -999997, so after negation
        // quicker mates rank higher. Having no moves while not in check is a stalemate and scores
        // 0.
        if (moves.isEmpty()) return if (check) ply - MATE else 0
        if (depth <= 0) return eval(b)
        var alpha = a
        for (m in moves) {
            alpha = maxOf(alpha, -search(ChessEngine.next(b, m, false), depth - 1, -beta, -alpha, ply + 1))
            if (alpha >= beta) break
        }
        return alpha
    }

    // Captures of valuable pieces and promotions first.
    private fun ordered(b: Board) = ChessEngine.legalMoves(b).sortedByDescending { value(b[it.to]?.type) + value(it.promotion) }

    private fun value(t: PieceType?) = t?.let { VALUE[it.ordinal] } ?: 0

    private fun eval(b: Board) = b.squares.sumOf { if (it?.color == b.sideToMove) value(it?.type) else -value(it?.type) }
}
