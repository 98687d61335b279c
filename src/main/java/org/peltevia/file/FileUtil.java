/*
 * Static helpers for whole-file work on the local file system: writing a string to a file, reading
 * a small text file, copying bytes, deleting files and directory trees, listing a tree with a
 * filter and a depth limit, and building File paths from name parts. The I/O methods report
 * failure through a false or null return rather than by throwing. Each closes its streams through
 * Util.closeQuitely in a finally block, so cleanup runs on success and on failure. delDir and
 * delFile work together: delDir calls delFile for plain files and calls itself for subdirectories.
 */
package org.peltevia.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.peltevia.utils.Util;

public class FileUtil {
    /**
     * Overwrites outFile with content encoded in the platform default charset. Any exception,
     * including one from a null content, is printed and turned into false.
     */
    public static boolean saveFile(String outFile,String content){
        OutputStream out=null;
        try {
            out = new FileOutputStream(outFile);
            out.write(content.getBytes());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            Util.closeQuitely(out);
        }
        return true;
    }
    /**
     * Reads the file line by line and joins the lines with no separator, so a file holding "a",
     * newline, "b" comes back as "ab". On any IOException it returns null instead of partial text.
     */
    public static StringBuffer loadTinyFile(String file){
        Reader reader = null;
        StringBuffer sb=new StringBuffer();
        BufferedReader bufferReader = null;
        try {
            reader = new FileReader(file);
            bufferReader=new BufferedReader(reader);
            String line;
            while((line=bufferReader.readLine())!=null){
                sb.append(line);
            }
        } catch (IOException e) {
            sb=null;
        }finally {
            Util.closeQuitely(reader,bufferReader);
        }
        return sb;
    }

    /**
     * Copies src to dst in 1024-byte chunks, creating or truncating dst. Only the len bytes that
     * each read returned are written, so the last partial chunk is not padded. Returns false on
     * any IOException.
     */
    public static boolean copyFile(String src,String dst){
        InputStream in=null;
        OutputStream out=null;
        try {
            in = new FileInputStream(new File(src));
            out = new FileOutputStream(new File(dst));
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }finally {
            Util.closeQuitely(in,out);
        }
        return true;
    }

    /**
     * Deletes a directory tree depth-first, children before the directory itself, because
     * File.delete removes only empty directories. Returns false if dir is missing or is not a
     * directory. Stops at the first child that cannot be deleted, which leaves the remaining
     * entries and the directory in place.
     */
    public static boolean delDir(String dir) {
        boolean flag = false;
        dir = dir.endsWith(File.separator) ? dir : dir + File.separator;
        File dirFile = new File(dir);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        flag = true;
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = delFile(files[i].getAbsolutePath());
                if (!flag) break;
            } else {
                flag = delDir(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) return false;
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Deletes only a regular file; for a directory or a missing path it returns false and touches
     * nothing.
     */
    public static boolean delFile(String fileName) {
        boolean flag = false;
        File file = new File(fileName);
        if (file.isFile() && file.exists()) {
            flag = file.delete();
        }
        return flag;
    }

    /**
     * Lists the entries of baseDir that pass filter, and descends into each listed subdirectory
     * while depth is not zero. With depth 0 it lists only baseDir's own entries; depth 1 also
     * lists each subdirectory's entries through a call with depth 0. A negative depth keeps
     * decreasing and never reaches zero, so descent is not cut off. The filter is applied to
     * directories as well, so a rejected directory is neither listed nor searched.
     */
    public static List<File> recursiveListDir(File baseDir, FilenameFilter filter, int depth, boolean ignoreEmptyDir){
        List<File> list=new ArrayList<File>();
        File[] files = baseDir.listFiles(filter);
        for(File file:files){
            if(file.isDirectory()){
                // With ignoreEmptyDir set, an empty directory is left out of the result, yet it is
                // still descended into, which adds nothing.
                if(!ignoreEmptyDir || !isEmptyDir(file)){
                    list.add(file);
                }
                if(depth!=0){
                    int subDepth = depth - 1;
                    List<File> subDir = recursiveListDir(file, filter,subDepth,ignoreEmptyDir);
                    list.addAll(subDir);
                }
            }else {
                list.add(file);
            }
        }
        return list;
    }

    private static boolean isEmptyDir(File dir){
        if(dir.listFiles().length==0)return true;
        else return  false;
    }

    /**
     * Appends each name in order as a child of the path built so far, so getFile(dir, "a", "b")
     * yields dir/a/b. With no names it returns directory itself.
     */
    public static File getFile(final File directory,final String... names){
        if(directory==null){
            throw new NullPointerException("directory must not be null");
        }
        if(names==null){
            throw new NullPointerException("names must not be null");
        }
        File file=directory;
        for(String name:names){
            file=new File(file,name);
        }
        return file;
    }

    /**
     * Uses the first name as the root path and appends the rest as children, so getFile("a", "b")
     * yields a/b. With no names it returns null.
     */
    public static File getFile(final String... names){
        if(names==null){
            throw new NullPointerException("names must not be null");
        }
        File file=null;
        for(String name:names){
            if(file==null){
                file=new File(name);
            }else {
                file=new File(file,name);
            }
        }
        return file;
    }

}
