/*
 * Plain holder for a file's id and URL, with public fields.
 */
package com.jalredex.education.weex.http.result;

public class FileInfo {
    public String file_id;
    public String file_url;
}
