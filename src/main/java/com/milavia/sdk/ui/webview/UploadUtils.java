/*
 * Uploads a local file as a multipart/form-data POST, and prepares photos for upload by decoding
 * them at reduced size, turning them to their EXIF rotation and saving them as PNG. postFileToURL
 * opens the connection and has setHttpURLConnection set the timeouts, POST and a random boundary.
 * It then has writeData stream the text parts and the file part with that same boundary, and reads
 * the status and the body. The body lands in the static responseStr, which all callers share.
 * compressFile chains decodeFile, readPictureDegree with rotaingImageView, and getFileFromBytes.
 */
package com.milavia.sdk.ui.webview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.milavia.sdk.util.log.GBLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * @Describe 上传服务器 注意：在AndroidManifest中加上  <uses-permission android:name="android.permission.INTERNET"></uses-permission>
 */
public class UploadUtils {
	/**
	 * A completed request returns its HTTP status, such as 200, not SUCCESS. FILE_NOT_EXIST marks
	 * a null file and FAILURE marks any exception.
	 */
	public static final int FILE_NOT_EXIST = -2;
	public static final int FAILURE = -1;
	public static final int SUCCESS = 0;
	/**
	 * Reset to empty by each upload that passes the null check, so it holds only the latest reply
	 * and stays empty when that upload fails.
	 */
	protected static String responseStr;
	private static final int TIME_OUT = 30 * 1000; // 超时时间
	private static final String CONTENT_TYPE = "multipart/form-data"; // 内容类型
	private static final String CRLF = "\r\n";

	/**
	 * text/plain：纯文本格式；image/jpeg：JPG图片格式；image/png：PNG图片格式
	 *
	 * @param file
	 * @param mimeType Internet Media File 格式
	 * @param url
	 * @return
	 */
	public static int postFileToURL(File file, String mimeType, URL url, String fileParameterName) {
		return postFileToURL(file, mimeType, url, fileParameterName, null);
	}

	public static int postFileToURL(File file, String mimeType, URL url, String fileParameterName, Map<String, String> params) {
		HttpURLConnection conn = null;
		// A path that does not exist is not caught here: FileInputStream throws later and the
		// result is FAILURE.
		if (file == null) {
			return FILE_NOT_EXIST;
		}
		responseStr = "";
		String r = "";
		try {
			// The same boundary must appear in the Content-Type header and between the parts, so
			// this one value goes to both helpers.
			String BOUNDARY = UUID.randomUUID().toString(); // 边界标识
			conn = (HttpURLConnection) url.openConnection();
			setHttpURLConnection(conn, BOUNDARY);
			writeData(conn, BOUNDARY, file, mimeType, fileParameterName, params);
			// Reading the status completes the request. For a 4xx or 5xx status getInputStream
			// throws, so the method returns FAILURE instead of the code.
			int uploadResult = conn.getResponseCode();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				r += "\n" + line;
			}
			reader.close();
			// Each line was added after a newline, so trim drops the leading one; a body {"ok":1}
			// is stored as {'ok':1}.
			responseStr = r.trim().replaceAll("\"", "\'");
			return uploadResult;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return FAILURE;
	}

	/**
	 * Has to run before writeData, since the method and headers cannot change once the output
	 * stream is open.
	 */
	private static void setHttpURLConnection(HttpURLConnection conn, String BOUNDARY) {
		conn.setConnectTimeout(TIME_OUT);
		conn.setReadTimeout(TIME_OUT);
		conn.setDoInput(true);
		conn.setDoOutput(true);// 数据是输出流
		try {
			conn.setRequestMethod("POST");
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
		conn.setRequestProperty("Connection", "keep-alive");

		conn.setRequestProperty("Content-Type", CONTENT_TYPE + "; boundary=" + BOUNDARY);

	}

	/**
	 * The body holds one part per params entry in map iteration order, then the file part, then
	 * the closing boundary ending in --. writeBytes keeps only the low byte of each char, so keys,
	 * values and the file name come through intact only within Latin-1.
	 */
	private static void writeData(HttpURLConnection conn, String BOUNDARY, File file, String mimeType, String fileParameterName, Map<String, String> params) throws IOException {
		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

		if (params != null) {
			Set<Map.Entry<String, String>> entrys = params.entrySet();
			for (Map.Entry<String, String> entry : entrys) {
				String key = entry.getKey();
				String value = entry.getValue();
				dos.writeBytes("--" + BOUNDARY + CRLF);
				dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + CRLF + CRLF);
				dos.writeBytes(value + CRLF);
			}
		}
		dos.writeBytes("--" + BOUNDARY + CRLF);
		dos.writeBytes("Content-Disposition: form-data; name=\"" + fileParameterName + "\"; filename=\"" + file.getName() + "\"" + CRLF);
		dos.writeBytes("Content-Type: " + mimeType + CRLF + CRLF);
		// write file stream
		try (InputStream fis = new FileInputStream(file)) {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = fis.read(buffer)) != -1) {
				dos.write(buffer, 0, len);
			}
		}
		// The stream is flushed but not closed; getResponseCode in the caller then finishes the
		// request.
		dos.writeBytes(CRLF);
		dos.writeBytes("--" + BOUNDARY + "--" + CRLF);
		dos.flush();

	}

	/**
	 * Decodes at reduced size, rotates to the EXIF angle, encodes as PNG, and writes the result to
	 * savePath. PNG is lossless, so the quality value 80 has no effect. Returns null when srcPath is
	 * no decodable image or the file cannot be written.
	 */
	public static File compressFile(String srcPath, String savePath) {
		// 压缩图片，返回压缩后的file
		Bitmap bitmap = decodeFile(srcPath);
		if (bitmap == null) {
			return null;
		}
		Bitmap rotatedBitmap = ratingImage(srcPath, bitmap);// 旋转图片
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 80;
		rotatedBitmap.compress(Bitmap.CompressFormat.PNG, options, baos);
		byte[] datas = baos.toByteArray();
		try {
			return getFileFromBytes(datas, savePath);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// At angle 0 rotaingImageView can hand back the decoded Bitmap itself. After the first
			// recycle, the second check then finds it already recycled and skips it.
			if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
				rotatedBitmap.recycle();
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		return null;
	}

	/*以较小尺寸加载*/
	public static Bitmap decodeFile(String file_path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true; //只解析图片边沿，获取宽高
		options.inDither = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		BitmapFactory.decodeFile(file_path, options);
		final int WIDTH = 200;
		final int HEIGHT = 200;
		int scal = 1;
		// Takes the smaller of the rounded height and width ratios to 200. For example, 4000x3000
		// gives 15 and 20, so 15, which the decoder rounds down to 8 for about 500x375. A 1000x50
		// strip gives 0, which decodes at full size.
		if (options.outHeight > HEIGHT || options.outWidth > WIDTH) {
			scal = Math.round((float) options.outHeight / (float) HEIGHT);
			int _scal = Math.round((float) options.outWidth / (float) WIDTH);
			if (scal > _scal) {
				scal = _scal;
			}
		}
		GBLog.e("scale", "scal =" + scal);
		options.inJustDecodeBounds = false;
		options.inSampleSize = scal;
		// Returns an immutable ARGB_8888 copy of the sampled decode, or null when nothing decodes.
		Bitmap decoded = BitmapFactory.decodeFile(file_path, options);
		return decoded == null ? null : decoded.copy(Bitmap.Config.ARGB_8888, false);
	}

	/*
		 * 旋转图片
		 * @param angle
		 * @param bitmap
		 * @return Bitmap
		 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		//旋转图片 动作
		Matrix matrix = new Matrix();
		// With filter true the turned image is smoothed, and a 90 or 270 turn swaps width and
		// height.
		matrix.postRotate(angle);
		System.out.println("angle2=" + angle);

		// 创建新的图片
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
			bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizedBitmap;
	}

	/**
	 * 读取图片属性：旋转的角度
	 *
	 * @param filePath 图片绝对路径
	 * @return degree旋转的角度
	 */
	public static int readPictureDegree(String filePath) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(filePath);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotations set an angle. Normal, absent, flipped or transposed
			// orientation, and an unreadable file, all give 0.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 根据byte数组，生成文件；写入失败时返回 null
	 */
	public static File getFileFromBytes(byte[] b, String outputFile) {
		// Overwrites any file at outputFile. Returns null when opening, writing or closing fails,
		// since close also flushes the buffer.
		BufferedOutputStream stream = null;
		File file = null;
		try {
			file = new File(outputFile);
			FileOutputStream fstream = new FileOutputStream(file);
			stream = new BufferedOutputStream(fstream);
			stream.write(b);
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					file = null;
				}
			}
		}
		return file;
	}

	// 旋转图片到EXIF记录的角度
	private static Bitmap ratingImage(String filePath, Bitmap bitmap) {
		// The angle is read from the source file because the decoded Bitmap carries no EXIF data.
		return rotaingImageView(readPictureDegree(filePath), bitmap);
	}
}
