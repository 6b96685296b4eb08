/*
 * Fetches a server listing page over HTTP, pulls out the link targets that carry the 1ch or 3ch
 * zip suffix, and hands them to the caller only when they form one matching pair. Every other
 * outcome, including a failed request, gives the callback an empty list. verifyFirmwareInServer
 * sends the request and runs the pair check inside the response handler, using
 * _parseAvailableZipFiles and the two suffix fields. downloadFirmwareToFile is separate: it copies
 * a URL's body into a local file on the calling thread and reports failure as a string rather than
 * throwing.
 */
package com.alletro.zive.bluetooth.dfu

import android.util.Log
import com.example.zive.network.HttpHelper
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

class DfuDownloader(val serverUrl: String)
{
    //checks the server listing for a matching pair of 1ch/3ch firmware zip files
    fun verifyFirmwareInServer(callback: (availableZipFiles: ArrayList<String>) -> Unit)
    {
        // Handler given to HttpHelper; a null page means nothing was received, and it falls
        // through to the empty-list branch.
        val onServerResponse: (String?) -> Unit = {serverPageHtml ->
            if (serverPageHtml != null)
            {
                val availableZipFiles = _parseAvailableZipFiles(serverPageHtml)

                //invalid??
                if (availableZipFiles.count() != 2)
                {
                    callback(ArrayList<String>(0))
                }
                else
                {
                    //server must have a 1ch file and a 3ch file with the same filename prefix,
                    //plus suffixes '*-1ch.zip' and '*-3ch.zip'
                    var fw1CHFilename = ""
                    var fw3CHFilename = ""
                    // A name that contains both suffixes is only ever taken as the 1ch file.
                    for (filename in availableZipFiles)
                    {
                        if (filename.contains(suffix1CH))
                        {
                            fw1CHFilename = filename
                        }
                        else if (filename.contains(suffix3CH))
                        {
                            fw3CHFilename = filename
                        }
                    }

                    // Exactly two names can still both carry the same suffix, e.g. "a-1ch.zip" and
                    // "b-1ch.zip", which leaves the 3ch name empty and fails here.
                    if (fw1CHFilename.isEmpty() || fw3CHFilename.isEmpty())
                    {
                        callback(ArrayList<String>(0))
                    }
                    else
                    {
                        // The prefix is the text before the first occurrence of the suffix, e.g.
                        // "fw_2.1-1ch.zip" gives "fw_2.1"; with "fw_2.1-3ch.zip" the prefixes
                        // match and both names are passed on.
                        val filenamePrefixCH1 = fw1CHFilename.substring(0, fw1CHFilename.indexOf(suffix1CH))
                        val filenamePrefixCH3 = fw3CHFilename.substring(0, fw3CHFilename.indexOf(suffix3CH))

                        if (filenamePrefixCH1 != filenamePrefixCH3)
                        {
                            callback(ArrayList<String>(0))
                        }
                        else
                        {
                            // The list keeps page order, so the caller cannot assume the 1ch name
                            // comes first.
                            callback(availableZipFiles)
                        }
                    }
                }
            }
            else
            {
                //network fault
                callback(ArrayList<String>(0))
            }
        }

        HttpHelper.sendGetRequest(serverUrl, onServerResponse)
    }

    /**
     * Declared after the function but set at construction; both the pair check and the parser read
     * these suffixes.
     */
    val suffix1CH = "-1ch.zip"
    val suffix3CH  = "-3ch.zip"

    //downloads the firmware to a file and returns an error description, or null on success
    fun downloadFirmwareToFile(file: File, fromAddress: String): String?
    {
        try
        {
            // A malformed address throws MalformedURLException, which is an IOException and so is
            // returned as a string below.
            val url = URL(fromAddress)
            val urlConnection = url.openConnection()
            // This is -1 when the server sends no length, and then the short-body check is
            // skipped.
            val contentLength = urlConnection.contentLengthLong
            urlConnection.getInputStream().use { byteStream ->
                file.outputStream().use { thisFileWriter ->
                    val copiedBytes = byteStream.copyTo(thisFileWriter)
                    thisFileWriter.flush()
                    // E.g. a stated length of 1000 with 800 bytes copied throws here, and the
                    // IOException branch returns "java.io.EOFException: received 800 of 1000
                    // bytes".
                    if (contentLength >= 0 && copiedBytes < contentLength)
                    {
                        throw EOFException("received $copiedBytes of $contentLength bytes")
                    }
                }
            }
        }
        catch(e: FileNotFoundException)
        {
            // This can come from the connection, such as an HTTP 404 from getInputStream, or from
            // opening the local file.
            return e.toString()
        }
        catch(e: IOException)
        {
            return e.toString()
        }

        return null //everything ok
    }

    //parses the html page content for link targets, then appends only those containing
    // '-1ch.zip' or '-3ch.zip' to the output
    internal fun _parseAvailableZipFiles(html: String): ArrayList<String>
    {
        val availableZipFiles = arrayListOf<String>()
        val htmlUrlPrefix = "<a href=\""
        // Starting at -1 makes the first search begin at index 0; each later search begins one
        // past the previous match.
        var potentialZipFilenameIndex: Int = -1

        do
        {
            // The match ignores case but needs this exact spacing and double quote, so "<A
            // HREF=\"" counts and "<a  href='" does not.
            potentialZipFilenameIndex = html.indexOf(string = htmlUrlPrefix, startIndex = potentialZipFilenameIndex + 1, ignoreCase = true)

            if (potentialZipFilenameIndex != -1)
            {
                //get the text end index from this start point to the next quot marks
                val endOfPotentialZipFilename = html.indexOf(string = "\"", startIndex = potentialZipFilenameIndex + htmlUrlPrefix.length, ignoreCase = true)
                // An anchor with no closing quote is skipped, and the scan carries on past it.
                if (endOfPotentialZipFilename != -1)
                {
                    // The raw href text is kept whole, including any path or query around the file
                    // name.
                    val filename = html.substring(potentialZipFilenameIndex + htmlUrlPrefix.length, endOfPotentialZipFilename)

                    Log.d("Zive", filename)

                    //is it one we want?
                    if (filename.contains(suffix1CH))
                    {
                        // Duplicates are not removed, so a repeated link raises the count and
                        // fails the two-file check.
                        availableZipFiles.add(filename)
                    }
                    else if (filename.contains(suffix3CH))
                    {
                        availableZipFiles.add(filename)
                    }
                }
            }

        } while (potentialZipFilenameIndex != -1)

        return availableZipFiles
    }
}
