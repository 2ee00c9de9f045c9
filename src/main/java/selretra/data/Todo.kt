/*
 * Plain value holder for one to-do entry and its translated name.
 */
package selretra.data

data class Todo(
    val createdAtMs: Long,
    val completedAtMs: Long,
    val updatedAtMs: Long,
    val status: Int,
    val todoType: Int,
    val todoId: String,
    val name: String,
    val translatedName: String
)
