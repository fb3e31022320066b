/*
 * Recursively deletes or copies directory trees and reports how many bytes are free on the file
 * system holding a path. Copying walks the source tree and streams each regular file through one
 * static 1024-byte buffer, created on the first copyDir call and then reused by every later and
 * recursive call.
 */
package tw.com.velrenia.io;

import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AnyFileUtils {
	private final static int _INTERNAL_BUFFER_SIZE = 1024;
	private static byte[] _internalBuffer = null;

	/**
	 * Children are removed depth-first before the directory itself, because a non-empty directory
	 * cannot be deleted; the first failure throws FileNotFoundException and stops the walk,
	 * leaving already deleted entries gone.
	 */
	public static void delete(File file) throws IOException {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				delete(child);
			}
		}
		if (!file.delete()) {
			throw new FileNotFoundException("Failed to delete file: " + file);
		}
	}

	private static void allocInternalBuffer() {
		_internalBuffer = new byte[_INTERNAL_BUFFER_SIZE];
	}

	public static void copyDir(File sourcePath, File destPath)
			throws IOException {
		if (_internalBuffer == null) {
			allocInternalBuffer();
		}
		if (sourcePath.isDirectory()) {
			// mkdir creates only the last path element, so destPath's parent must already exist.
			if (!destPath.exists()) {
				destPath.mkdir();
			}
			String[] files = sourcePath.list();
			for (String file : files) {
				File srcFile = new File(sourcePath, file);
				File destFile = new File(destPath, file);
				copyDir(srcFile, destFile);
			}
		} else {
			try (InputStream in = new FileInputStream(sourcePath);
					OutputStream out = new FileOutputStream(destPath)) {
				int read = 0;
				// read returns -1 at end of stream; writing only the first read bytes keeps stale
				// bytes left from an earlier, longer read out of the copy.
				while ((read = in.read(_internalBuffer)) > 0) {
					out.write(_internalBuffer, 0, read);
				}
			}
		}
	}

	public static long getAvaiableSizeInBytes(String path) {
		File f = new File(path);
		return getAvaiableSizeInBytes(f);
	}

	/**
	 * A path that does not exist yields 0; otherwise the result is block size times available
	 * blocks in long arithmetic, e.g. 4096 × 1000 = 4096000.
	 */
	public static long getAvaiableSizeInBytes(File f) {
		long totalSizeAvailble;
		if (f.exists() == false) {
			totalSizeAvailble = 0;
		} else {
			StatFs stat = new StatFs(f.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			totalSizeAvailble = blockSize * availableBlocks;
			Log.d("AnyFileUtils::getAvaiableSizeInBytes",
					f.getAbsolutePath() + " = " + totalSizeAvailble);
		}
		return totalSizeAvailble;
	}
}
