/*
 * Represents a chess position as 64 squares indexed rank * 8 + file, so a1 is 0, h1 is 7 and h8 is
 * 63, and applies the rules to it. ChessEngine lists pseudo-legal moves, plays each one on a copy
 * with next, and keeps those that leave the mover's king unattacked. applyMove plays a move the
 * same way but also appends the old position key, which status counts to detect repetition. Boards
 * are immutable and can be built from FEN, every move yields a new board, and moves are read and
 * written as UCI text.
 */
package com.example.chessapp.engine

import com.example.chessapp.engine.GameStatus.*
import com.example.chessapp.engine.PieceColor.*
import com.example.chessapp.engine.PieceType.*
import kotlin.math.abs

enum class PieceColor { WHITE, BLACK; val opposite: PieceColor get() = if (this == WHITE) BLACK else WHITE }

enum class PieceType { KING, QUEEN, ROOK, BISHOP, KNIGHT, PAWN }

data class Piece(val type: PieceType, val color: PieceColor)

private const val LETTERS = "kqrbnp" // by PieceType.ordinal
/**
 * WHITE gives +1 and BLACK gives -1, so white pawns move up in square index and black pawns move
 * down.
 */
private val PieceColor.dir get() = 1 - 2 * ordinal // pawn direction in ranks

// Square shifted by d = (files, ranks), or -1 off the board.
private fun step(s: Int, d: Pair<Int, Int>) =
    if (s % 8 + d.first in 0..7 && s / 8 + d.second in 0..7) s + d.first + 8 * d.second else -1

/**
 * Reads a square such as e4 starting at position i: ('4' - '1') * 8 + ('e' - 'a') = 3 * 8 + 4 =
 * 28.
 */
private fun square(t: String, i: Int = 0) = (t[i + 1] - '1') * 8 + (t[i] - 'a')
private fun type(c: Char) = PieceType.entries[LETTERS.indexOf(c.lowercaseChar())]

data class Move(val from: Int, val to: Int, val promotion: PieceType? = null) {
    fun toUci(): String =
        listOf(from, to).joinToString("") { "${'a' + it % 8}${it / 8 + 1}" } + (promotion?.let { LETTERS[it.ordinal] } ?: "")

    companion object {
        fun fromUci(text: String): Move? = if (!text.matches(Regex("([a-h][1-8]){2}[qrbn]?"))) null
            else Move(square(text), square(text, 2), text.getOrNull(4)?.let(::type))
    }
}

// castling: subset of "KQkq"; history: position keys of the positions before this one.
data class Board(
    val squares: List<Piece?>,
    val sideToMove: PieceColor = WHITE,
    val castling: String = "KQkq",
    val enPassant: Int? = null,
    val halfMoveClock: Int = 0,
    val history: List<String> = emptyList(),
) {
    operator fun get(square: Int): Piece? = squares.getOrNull(square) // null off the board too

    fun kingSquare(color: PieceColor): Int = squares.indexOf(Piece(KING, color)) // -1 if absent

    // Placement, side, castling, en-passant square (only if a pawn could take there).
    fun positionKey(): String {
        // The en-passant square is kept only if a pawn of the side to move stands one rank behind
        // it on a neighbouring file. Positions that differ only in an unusable en-passant square
        // therefore get the same key.
        val ep = enPassant?.takeIf { e -> listOf(-1, 1).any { this[step(e, it to -sideToMove.dir)] == Piece(PAWN, sideToMove) } }
        return squares.joinToString("") { p -> p?.let { "${LETTERS[it.type.ordinal] - 32 + 32 * it.color.ordinal}" } ?: "." } +
            "$sideToMove$castling${ep ?: ""}"
    }

    companion object {
        fun initial(): Board = fromFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")

        fun fromFen(fen: String): Board {
            val f = fen.trim().split(Regex("\\s+"))
            val a = arrayOfNulls<Piece>(64)
            // FEN lists rank 8 first, so writing starts at a8 (56). After a full rank i has
            // advanced 8 squares, and a slash subtracts 16 to reach the start of the rank below.
            var i = 56
            for (c in f[0]) when {
                c == '/' -> i -= 16
                c.isDigit() -> i += c - '0'
                else -> a[i++] = Piece(type(c), if (c.isUpperCase()) WHITE else BLACK)
            }
            return Board(
                a.toList(), if (f.getOrNull(1) == "b") BLACK else WHITE,
                f.getOrNull(2)?.filter { it in "KQkq" } ?: "KQkq",
                f.getOrNull(3)?.takeIf { it != "-" }?.let(::square),
                f.getOrNull(4)?.toIntOrNull() ?: 0,
            )
        }
    }
}

enum class GameStatus { ONGOING, CHECKMATE, STALEMATE, DRAW_50_MOVES, DRAW_REPETITION, DRAW_MATERIAL, DRAW_AGREEMENT, TIMEOUT, RESIGNATION }

object ChessEngine {
    private val KNIGHT_D = listOf(1 to 2, 2 to 1, -1 to 2, -2 to 1, 1 to -2, 2 to -1, -1 to -2, -2 to -1)
    private val ORTHO = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
    private val DIAG = listOf(1 to 1, 1 to -1, -1 to 1, -1 to -1)
    private val ALL = ORTHO + DIAG

    fun legalMoves(board: Board): List<Move> =
        pseudoMoves(board).filter { !isInCheck(next(board, it, false), board.sideToMove) }

    fun isInCheck(board: Board, color: PieceColor): Boolean =
        board.kingSquare(color).let { it >= 0 && attacked(board, it, color.opposite) }

    // Plays a legal move; a pawn reaching the last rank without promotion becomes a queen.
    fun applyMove(board: Board, move: Move): Board = next(board, move, true)

    fun status(board: Board): GameStatus {
        // The no-legal-move test runs first, so a checkmate on the hundredth half-move counts as
        // mate, not as a 50-move draw.
        if (legalMoves(board).isEmpty()) return if (isInCheck(board, board.sideToMove)) CHECKMATE else STALEMATE
        if (board.halfMoveClock >= 100) return DRAW_50_MOVES
        if (board.history.count { it == board.positionKey() } >= 2) return DRAW_REPETITION
        val rest = board.squares.mapNotNull { it?.type }.filter { it != KING }
        // BISHOP..KNIGHT covers exactly those two types by enum order. King against king, or a
        // king with a single bishop or knight, is therefore drawn.
        return if (rest.isEmpty() || rest.size == 1 && rest[0] in BISHOP..KNIGHT) DRAW_MATERIAL else ONGOING
    }

    // track = false skips history (cheap; for search and legality checks).
    internal fun next(b: Board, m: Move, track: Boolean): Board {
        val sq = b.squares.toMutableList()
        val p = sq[m.from]!!
        val pawn = p.type == PAWN
        // to % 56 < 8 holds only for squares 0..7 and 56..63, the first and last ranks. A pawn
        // landing there without a promotion type becomes a queen.
        sq[m.to] = if (pawn && m.to % 56 < 8) Piece(m.promotion ?: QUEEN, p.color) else p
        sq[m.from] = null
        // A pawn landing on the en-passant square removes the pawn beside it. For example, moving
        // from e5 (36) to d6 (43) clears square 36 / 8 * 8 + 43 % 8 = 35, which is d5.
        if (pawn && m.to == b.enPassant) sq[m.from / 8 * 8 + m.to % 8] = null
        if (p.type == KING && abs(m.to - m.from) == 2) { // castling: move the rook too
            // Moving from e1 (4) to g1 (6) brings the rook on h1 (7) to f1 (5). Moving to c1 (2)
            // brings the rook on a1 (0) to d1 (3).
            val rook = if (m.to > m.from) m.from + 3 else m.from - 4
            sq[(m.from + m.to) / 2] = sq[rook]; sq[rook] = null
        }
        val castling = b.castling.filter { c ->
            val i = "KQkq".indexOf(c)
            // A right is lost once its king square (e1 or e8) or its rook corner is moved from or
            // captured on. For example, any move touching square 63 drops k.
            listOf(56 * (i / 2) + 4, intArrayOf(7, 0, 63, 56)[i]).none { it == m.from || it == m.to }
        }
        // The clock resets on a pawn move or on a capture, read from the old board's target
        // square. A double pawn step records the skipped square as the new en-passant square.
        return Board(
            sq, b.sideToMove.opposite, castling, if (pawn && abs(m.to - m.from) == 16) (m.from + m.to) / 2 else null,
            if (pawn || b[m.to] != null) 0 else b.halfMoveClock + 1, if (track) b.history + b.positionKey() else b.history,
        )
    }

    private fun attacked(b: Board, s: Int, by: PieceColor): Boolean {
        fun has(d: Pair<Int, Int>, vararg types: PieceType, slide: Boolean = false): Boolean {
            var t = step(s, d)
            while (slide && t >= 0 && b[t] == null) t = step(t, d)
            return b[t].let { it?.color == by && it.type in types }
        }
        // A pawn attacks s from one rank behind, in its own direction. For a white attacker that
        // square is step (±1, -1) from s.
        return KNIGHT_D.any { has(it, KNIGHT) } || ALL.any { has(it, KING) } || listOf(-1, 1).any { has(it to -by.dir, PAWN) } ||
            ORTHO.any { has(it, ROOK, QUEEN, slide = true) } || DIAG.any { has(it, BISHOP, QUEEN, slide = true) }
    }

    private fun pseudoMoves(b: Board): List<Move> {
        val out = ArrayList<Move>()
        val me = b.sideToMove
        fun add(s: Int, t: Int, pawn: Boolean = false) {
            // A pawn reaching the first or last rank adds four moves, one for each promotion type
            // from QUEEN to KNIGHT.
            if (pawn && t % 56 < 8) PieceType.entries.slice(1..4).forEach { out += Move(s, t, it) } else out += Move(s, t)
        }
        for (s in 0..63) {
            val p = b[s]
            if (p?.color != me) continue
            if (p.type == PAWN) {
                val one = s + 8 * me.dir
                if (one in 0..63 && b[one] == null) {
                    add(s, one, true)
                    if (s / 8 == 1 + 5 * me.ordinal && b[one + 8 * me.dir] == null) add(s, one + 8 * me.dir)
                }
                for (t in listOf(-1, 1).map { step(s, it to me.dir) }) if (b[t]?.color == me.opposite || t == b.enPassant) add(s, t, true)
                continue
            }
            for (d in when (p.type) { KNIGHT -> KNIGHT_D; BISHOP -> DIAG; ROOK -> ORTHO; else -> ALL }) {
                var t = step(s, d)
                while (t >= 0 && b[t]?.color != me) {
                    add(s, t)
                    // Only the queen, rook and bishop keep sliding. The knight and king take a
                    // single step, and every slider stops after a capture.
                    if (b[t] != null || p.type !in QUEEN..BISHOP) break
                    t = step(t, d)
                }
            }
            // Castling is tried only from e1 or e8. i = 0 checks the rook three files to the right
            // (right K or k), and i = 1 checks the rook four files to the left (right Q or q).
            if (p.type == KING && s == 56 * me.ordinal + 4) for (i in 0..1) {
                // castling: right, rook, empty between, king path safe
                val d = 1 - 2 * i; val r = s + 3 - 7 * i
                if ("KQkq"[2 * me.ordinal + i] in b.castling && b[r] == Piece(ROOK, me) &&
                    (minOf(r, s) + 1 until maxOf(r, s)).all { b[it] == null } &&
                    (0..2).none { attacked(b, s + it * d, me.opposite) }) add(s, s + 2 * d)
            }
        }
        return out
    }
}
