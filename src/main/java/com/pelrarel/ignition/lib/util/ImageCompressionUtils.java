package com.pelrarel.ignition.lib.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.util.IImageCompressionUtils;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageCompressionUtils implements IImageCompressionUtils
{

	private static final String LOG_TAG = "ImageCompressionUtils";

	private static final int SCALED_TARGET_SIZE = 1024;

	public static final String XRS_IMG_PATH = PermissionUtils.getFolder("") + File.separator + "Dorderix/XRS" + File.separator + "Images";

	/**
	 * Return the success or failure of deleting the given file
	 * @param uriImage URI to the image
	 * @return True of the File was deleted, false otherwise
	 */
	public static boolean deleteFile(Uri uriImage) {
		String path = uriImage.getPath();
		File file = new File(path);
		if (file.exists()) {
			return file.delete();
		}
		return false;
	}

	/**
	 * Compresses the image by scaling it to the target size and writing it to the temp
	 * directory
	 * @param uriImage URI to the image
	 * @param tempFileName Name of the temporary file
	 * @param targetScaledSize Target Scaled File Size
	 */
	public static void compressImageByScale(Uri uriImage, final String tempFileName, final int targetScaledSize) {
		try {
			final String filePath = uriImage.getPath();
			if (StringUtils.isEmpty(filePath)) {
				return;
			}
			Logger.get().v(LOG_TAG, "compressImageByScale(): filePath: " + filePath);
			// Sizes are in kilobytes, so targetScaledSize is a kilobyte limit.
			final int originalImgSize = getImageSize(filePath);
			// if size is already under threshold no need to resize it.
			if (originalImgSize < targetScaledSize) {
				return;
			}
			// Sample size works on both dimensions, so the file shrinks roughly by its square; the
			// square root is taken. For example 4000 KB at a target of 1000 gives sqrt(4) = 2.
			final int scale = (int) Math.ceil(Math.sqrt((double) originalImgSize / targetScaledSize));
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			options.inJustDecodeBounds = false;
			final Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			// size in kilobytes
			final int size = bytes.size() >> 10;
			final File newFile = new File(XRS_IMG_PATH, tempFileName);
			final FileOutputStream fileOutputStream = new FileOutputStream(newFile);
			if (size < targetScaledSize) {
				fileOutputStream.write(bytes.toByteArray());
			} else {
				// Quality is scaled by the size overrun; for example a target of 500 with 2000 KB
				// gives quality 25.
				final float scaledPercent = (float) (targetScaledSize * 100) / size;
				bitmap.compress(Bitmap.CompressFormat.JPEG, (int) scaledPercent, fileOutputStream);
			}
			// close resources
			bytes.close();
			fileOutputStream.flush();
			fileOutputStream.close();
			recycleBitmap(bitmap);
		} catch (Exception e) {
			Logger.get().v(LOG_TAG, "compressImageByScale(): EXCEPTION: " + e);
		}
	}

	/**
	 * Compresses the image by (#) of pixels and writing it to the temp
	 * directory at a target quality
	 * @param uriImage URI to the image
	 * @param tempFileName Name of the temporary file
	 */
	public static void compressImageByOptions(Uri uriImage, final String tempFileName) {
		InputStream imgInputStream = null;
		FileOutputStream outStream = null;
		try {

			// Read the image file path
			final String filePath = getImagePath(uriImage);
			if (StringUtils.isEmpty(filePath)) {
				return;
			}
			Logger.get().v(LOG_TAG, "compressImageByOptions(): filePath: " + filePath);

			// Query gallery for camera picture via Android ContentResolver interface
			ContentResolver cr = IgnitionApp.getContext().getContentResolver();
			
			// Get a handle to the image until it is closed.
			imgInputStream = cr.openInputStream(uriImage);
			if (imgInputStream != null) {
				// Decode dimensions
				BitmapFactory.Options dimensionsOpts = new BitmapFactory.Options();
				// The first pass reads only the dimensions, so the stream is reopened for the real
				// decode.
				dimensionsOpts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(imgInputStream, null, dimensionsOpts);
				imgInputStream.close();
				imgInputStream = null;
				int imgWidth = dimensionsOpts.outWidth;
				int imgHeight = dimensionsOpts.outHeight;

				int scaledWidth = SCALED_TARGET_SIZE;
				int scaledHeight = SCALED_TARGET_SIZE;
				// The longer side is capped at 1024 and the other side keeps the aspect ratio; for
				// example 4000x3000 gives 1024x768. Smaller images keep their size.
				if (imgWidth > imgHeight) {
					if (imgWidth > SCALED_TARGET_SIZE) {
						scaledWidth = SCALED_TARGET_SIZE;
						scaledHeight = (scaledWidth * imgHeight) / imgWidth;
					} else {
						scaledWidth = imgWidth;
						scaledHeight = imgHeight;
					}
				} else {
					if (imgHeight > SCALED_TARGET_SIZE) {
						scaledHeight = SCALED_TARGET_SIZE;
						scaledWidth = (scaledHeight * imgWidth) / imgHeight;
					} else {
						scaledWidth = imgWidth;
						scaledHeight = imgHeight;
					}
				}

				// Determine size to scale in options
				int quality = 100;
				final int imageSize = getImageSize(filePath);
				final int inSampleSize = getFitSize(imageSize, imgWidth, imgHeight);
				if (filePath.toLowerCase().endsWith("png") || filePath.toLowerCase().endsWith("jpg")) {
					// check quality on PNG and JPG files
					if (inSampleSize == 1) {
						quality = getFitQualitySize(imageSize);
					}
				}
				// Scale image
				Logger.get().v(LOG_TAG, "compressImageByOptions(): " + "inSampleSize: " + inSampleSize + ", quality:" + quality);
				dimensionsOpts.inSampleSize = inSampleSize;
				dimensionsOpts.inJustDecodeBounds = false;
				imgInputStream = cr.openInputStream(uriImage);
				if (imgInputStream != null) {
					Bitmap bitmap = BitmapFactory.decodeStream(imgInputStream, null, dimensionsOpts);
					imgInputStream.close();
					imgInputStream = null;

					// Rotate image if needed
					int degree = readPictureDegree(filePath);
					bitmap = rotateImage(degree, bitmap);
					// After a quarter turn the width and height swap, so the target box is swapped
					// to match.
					if (degree == 90 || degree == 270) {
						int tmpWidth = scaledWidth;
						scaledWidth = scaledHeight;
						scaledHeight = tmpWidth;
					}

					File newFile = new File(XRS_IMG_PATH, tempFileName);
					outStream = new FileOutputStream(newFile);
					bitmap = ThumbnailUtils.extractThumbnail(bitmap, scaledWidth, scaledHeight, 2);
					bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
					outStream.flush();
					outStream.close();
					outStream = null;

					// Once we have the scaled version on disk, we can switch to using it and release the large bitmap object.
					recycleBitmap(bitmap);
				}
			}
		} catch (Exception e) {
			Logger.get().e("compressImageByOptions(): EXCEPTION", e.toString());
		} finally {
			if (imgInputStream != null) {
				try {
					imgInputStream.close();
				} catch (Exception e) {
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Gets the real rotation of the image file.
	 * @param path Path to the file
	 * @return int real rotation
	 */
	public static int readPictureDegree(String path) {
		// Maps the EXIF orientation to degrees; flips, transposes, missing tags and read errors
		// all give 0.
		int degree = 0;
		try {
			final ExifInterface exifInterface = new ExifInterface(path);
			final int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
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
				default:
					degree = 0;
					break;
			}
		} catch (IOException e) {
			degree = 0;
		}
		return degree;
	}

	/**
	 * Rotate the image bitmap to be displayed in the correct orientation
	 * @param angle Value of the rotation
	 * @param bitmap Image to rotate
	 * @return Rotated bitmap
	 */
	public static Bitmap rotateImage(int angle, Bitmap bitmap) {
		final Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Release the memory associated with the bitmap object
	 * @param bitmap Bitmap object
	 */
	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		if (!bitmap.isRecycled()) {
			bitmap.recycle();
			System.gc();
		}
	}

	/**
	 * Gets the size of an image in kilobytes
	 * @param path File Path
	 * @return int Image size in kilobytes
	 */
	public static int getImageSize(Uri path) {
		return getImageSize(path.getPath());
	}

	/**
	 * Gets the size of an image in kilobytes
	 * @param filepath File Path
	 * @return int Image size in kilobytes
	 */
	public static int getImageSize(String filepath) {
		int size = 0;
		File file = new File(filepath);
		// size in kilobytes
		if (file.exists() && !file.isDirectory()) {
			// Shift by 10 turns bytes into whole kilobytes, rounding down, so files under 1 KB
			// read as 0, the same as a missing file.
			size = (int) (file.length() >> 10);
		}
		Logger.get().v(LOG_TAG, "getImageSize(): size: " + size);
		return size;
	}

	/**
	 * Calculates the inSampleSize from the file size and the larger image dimension
	 * @param size Size of the original image
	 * @param imgWidth Width of the Image
	 * @param imgHeight Length of the Image
	 * @return int Calculated size
	 */
	public static int getFitSize(int size, int imgWidth, int imgHeight) {
		// Takes the larger of the dimension factor and the size factor; for example a 5000x3000
		// image of 2500 KB gives max(5, 3) = 5.
		final int inSampleWidth = (imgWidth > imgHeight) ? (int) Math.ceil(imgWidth / 1024.0) : (int) Math.ceil(imgHeight / 1024.0);
		final int inSampleSize = (int) Math.ceil(size / 1024.0);
		final int resampleSize = Math.max(inSampleSize, inSampleWidth);
		Logger.get().v(LOG_TAG, "getFitSize(): returning " + resampleSize);
		return resampleSize;
	}

	/**
	 * Get the quality we can use to compress the image
	 * @param size Size of the original image
	 * @return int Quality size
	 */
	public static int getFitQualitySize(int size) {
		int quality;
		// Thresholds are in kilobytes: smaller files keep higher JPEG quality, down to 70 at 1700
		// KB or more.
		if (size < 1024) {
			quality = 95;
		} else if (size < 1300) {
			quality = 90;
		} else if (size < 1500) {
			quality = 85;
		} else if (size < 1700) {
			quality = 80;
		} else {
			quality = 70;
		}
		Logger.get().v(LOG_TAG, "getFitQualitySize(): returning " + quality);
		return quality;
	}

	public static String getImagePath(Uri uri)
	{
		Cursor cursor = null;
		String path = null;

		try {
			final ContentResolver cr = IgnitionApp.getContext().getContentResolver();
			path = uri.getPath();

			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			// A path with no colon is resolved through the URI itself. Otherwise the text after
			// the last colon is taken as a media ID. Any failure falls back to the raw URI path.
			if (!path.contains(":"))
			{
				// URI path in Xata media storage directory.
				cursor = cr.query(uri, null, null, null, null);

				if (cursor != null && cursor.moveToFirst())
				{
					int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
					path = cursor.getString(columnIndex);
				}
			} else
			{
				// URI path in Android media storage directory.
				String[] split = path.split(":");
				String selectedImageId = split[split.length - 1];

				cursor = cr.query(
							  MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						, filePathColumn
						, MediaStore.Images.Media._ID + "=?", new String[] {selectedImageId}
						, null);

				if (cursor != null && cursor.moveToFirst())
				{
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					path = cursor.getString(columnIndex);
				} else
				{
					path = uri.getPath();
				}
			}

		} catch (Exception ex) {
			path = uri.getPath();
			SysLog.error(268435713, LOG_TAG, ".getImagePath IOException", ex);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return path;
	}
}
