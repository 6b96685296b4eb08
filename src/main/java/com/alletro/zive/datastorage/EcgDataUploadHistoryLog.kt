/*
 * Keeps a list of upload records, each stored as a map of strings, and saves the whole list with
 * Java object serialization to a file in an app-private directory. The constructor loads the file,
 * each addEntry rewrites it, and clear deletes it.
 */
package com.alletro.zive.datastorage

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.time.OffsetDateTime

class EcgDataUploadHistoryLog(private val logFilename: String, private val savedApplicationContext: Context)
{
    /**
     * Converted to strings on add: the timestamp in ISO-8601 form via toString, and the size as
     * decimal.
     */
    data class Entry(
        val timestamp: OffsetDateTime,
        val filename: String,
        val size: UInt
    )

    var entries: MutableList<Map<String, String>>;

    init
    {
        entries = mutableListOf<Map<String, String>>()
        // A missing file leaves an empty list; other read or deserialization errors propagate out
        // of the constructor.
        readFromFile()
    }

    fun addEntry(entry: Entry)
    {
        entries.add(mapOf(
            "timestamp" to entry.timestamp.toString(),
            "filename" to entry.filename,
            "size" to entry.size.toString()
        ))
        // The full list is rewritten on every add, not appended.
        writeToFile()
    }

    fun clear()
    {
        // The next addEntry recreates the file from this empty list.
        entries = arrayListOf<Map<String, String>>()
        val historyLogDir = savedApplicationContext.getDir("ECGDataUploadHistoryLog", Context.MODE_PRIVATE)
        File(historyLogDir.path + "/" + logFilename).delete()
    }

    private fun writeToFile()
    {
        val historyLogDir = savedApplicationContext.getDir("ECGDataUploadHistoryLog", Context.MODE_PRIVATE)
        // getDir creates the directory if it does not yet exist.
        val fileOutputStream = FileOutputStream(historyLogDir.path + "/" + logFilename)
        ObjectOutputStream(fileOutputStream).use { objectOutputStream ->
            objectOutputStream.writeObject(entries)
        }
    }

    private fun readFromFile()
    {
        val historyLogDir = savedApplicationContext.getDir("ECGDataUploadHistoryLog", Context.MODE_PRIVATE)
        try
        {
            val fileInputStream = FileInputStream(historyLogDir.path + "/" + logFilename)
            ObjectInputStream(fileInputStream).use { objectInputStream ->
                entries = objectInputStream.readObject() as MutableList<Map<String, String>>
            }
        }
        catch(err: FileNotFoundException)
        {
            // Reached on first use, before any entry has been saved.
            entries = arrayListOf<Map<String, String>>()
            println(err)
        }
    }
}
