package com.example.chessapp.puzzles

import android.content.Context

// solution: UCI moves, the player's and the replies in turn.
data class Puzzle(val id: Int, val fen: String, val solution: List<String>)

object PuzzleRepository {
    // assets/puzzles.txt: one puzzle a line, "FEN;moves"; line n is puzzle n.
    fun byId(context: Context, id: Int): Puzzle? {
        // Ids start at 1 and count only non-blank lines; 0, a negative id or one past the end
        // gives null. The file is read on each call.
        val line = context.assets.open("puzzles.txt").bufferedReader().readLines().filter { it.isNotBlank() }.getOrNull(id - 1)
        // A line without ';' throws on destructuring.
        return line?.split(";")?.let { (fen, moves) -> Puzzle(id, fen, moves.trim().split(" ")) }
    }
}
