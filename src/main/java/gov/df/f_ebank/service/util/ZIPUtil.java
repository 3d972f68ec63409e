/*
 * Writes a single-entry zip at zipPath that holds the file under its bare name, copying it in 8 KB
 * chunks; an existing file at zipPath is overwritten.
 */
package gov.df.f_ebank.service.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具
 */
public class ZIPUtil {

	/**
	 * 将文件压缩为zip文件，压缩包内以原文件名保存
	 * @param file 待压缩的文件
	 * @param zipPath 生成的zip文件路径
	 */
	public static void compress(File file, String zipPath) {
		try {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
			try {
				zip.putNextEntry(new ZipEntry(file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						zip.write(buffer, 0, len);
					}
				} finally {
					in.close();
				}
				// The entry is closed before the archive, and both streams are closed even when
				// copying fails.
				zip.closeEntry();
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			// An IOException is rethrown unchecked with the source path.
			throw new UncheckedIOException("压缩文件" + file.getPath() + "失败：" + e.getMessage(), e);
		}
	}
}
