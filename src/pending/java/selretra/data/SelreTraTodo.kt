package selretra.data

data class SelreTraTodo(
    val todoId: String,
    val name: String,
    val status: Int,
    val todoType: Int,
    val translatedName: String,
    val createdAtMs: Long,
    val completedAtMs: Long,
    val updatedAtMs: Long
)
