/*
 * Room access to the pigments table: a live Flow and a one-shot list, both sorted by type then
 * name, plus lookups, a count and writes.
 */
package app.dalnerel.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PigmentDao {
    @Query("SELECT * FROM pigments ORDER BY type, name")
    fun observeAll(): Flow<List<Pigment>>

    @Query("SELECT * FROM pigments WHERE type = :type ORDER BY name")
    suspend fun getByType(type: PigmentType): List<Pigment>

    @Query("SELECT * FROM pigments ORDER BY type, name")
    suspend fun getAllOnce(): List<Pigment>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM pigments WHERE id = :id")
    suspend fun getById(id: Long): Pigment?

    @Query("SELECT COUNT(*) FROM pigments")
    suspend fun count(): Int

    /**
     * Returns the row id that autoGenerate assigned.
     */
    @Insert
    suspend fun insert(pigment: Pigment): Long

    @Insert
    suspend fun insertAll(pigments: List<Pigment>)

    @Update
    suspend fun update(pigment: Pigment)

    @Delete
    suspend fun delete(pigment: Pigment)
}
