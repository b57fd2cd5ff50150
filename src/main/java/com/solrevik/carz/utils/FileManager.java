/*
 * Reads and writes files in the app's private files folder. The constructor picks the folder and
 * also registers itself as the shared instance, so one must be built before getInstance is used.
 * Only files that end in ".jpg" and do not start with "splash_" count as images, for both the size
 * total and clearing.
 */
package com.solrevik.carz.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files in the app's files folder: downloaded updates and the cached images.
 */
public class FileManager {
	private static FileManager instance;
	
	private File folder;
	
	public FileManager(Context context) {
		folder = context.getFilesDir();
		instance = this;
	}
	
	public static FileManager getInstance() {
		// Null until the constructor has run; a later construction replaces it.
		return instance;
	}
	
	/**
	 * Returns the number of bytes written, or 0 when nothing was saved.
	 */
	public long saveFile(String name, InputStream stream) {
		// A null stream writes nothing and creates no file.
		if (stream == null)
			return 0;
		
		File file = new File(folder, name);
		long size = 0;
		
		try {
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int length;
			
			while ((length = stream.read(buffer)) > 0) {
				out.write(buffer, 0, length);
				size += length;
			}
			
			out.close();
			stream.close();
		} catch (Exception e) {
			// A failure part way through counts as nothing saved, so the partial file is removed
			// below.
			size = 0;
		}
		
		// Also removes the file when the stream was empty.
		if (size == 0)
			file.delete();
		
		return size;
	}
	
	public void delete(String name) {
		new File(folder, name).delete();
	}
	
	public boolean exist(String name) {
		return new File(folder, name).exists();
	}
	
	public Bitmap getImage(String name) {
		File file = new File(folder, name);
		
		// decodeFile also gives null when the file is not a readable image.
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}
	
	/**
	 * Bytes taken by the cached images.
	 */
	public long getStorageSize() {
		long size = 0;
		
		for (File file : getImages())
			size += file.length();
		
		return size;
	}
	
	public void deleteAllImages() {
		for (File file : getImages())
			file.delete();
	}
	
	private File[] getImages() {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".jpg") && !name.startsWith("splash_"));
		
		// listFiles returns null when the folder cannot be listed; an empty array keeps the loops
		// working.
		return files == null ? new File[0] : files;
	}
	
	/**
	 * Saves the image in the public pictures folder and returns the message shown to the user.
	 */
	public String saveImageInPublicDir(String name, Bitmap image) {
		try {
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			dir.mkdirs();
			
			OutputStream out = new FileOutputStream(new File(dir, name));
			image.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			
			// For a file named car.jpg this reads "Image saved to Pictures/car.jpg".
			return "Image saved to " + dir.getName() + "/" + name;
		} catch (Exception e) {
			return "The image could not be saved";
		}
	}
}
