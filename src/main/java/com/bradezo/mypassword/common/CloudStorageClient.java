/*
 * Wraps blocking OkHttp calls that move one password data string to and from Dropbox and to and
 * from a MyPassword folder in Google Drive. A shared instance reuses the HTTP client from
 * MAuthApplication, and every method runs its requests synchronously with execute(), so it must be
 * called off the Android main thread. The two downloads return the file content as a string and
 * turn failures into a RuntimeException. The three upload methods write the data to mypassword.dat
 * in the cache directory, send that file, delete it, and return the parsed JSON reply, with
 * exceptions folded into a JSON error object.
 */
package com.bradezo.mypassword.common;

import android.content.Context;

import com.bradezo.mypassword.MAuthApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStorageClient {
	/**
	 * Eager singleton; its constructor runs when the class first loads, and every caller of
	 * getInstance shares its client.
	 */
	private static final CloudStorageClient instance = new CloudStorageClient();
	private OkHttpClient client = null;

	/**
	 * The constructor is public, so other instances can exist; each takes its client from
	 * MAuthApplication.getClient() rather than building one.
	 */
	public CloudStorageClient() {
		this.client = MAuthApplication.getClient();
	}

	public static CloudStorageClient getInstance() {
		return instance;
	}

	/**
	 * Sends a Drive v2 DELETE for the given ID and returns the response body text whether or not
	 * the status is 2xx, or the exception message if the call throws.
	 */
	public String deleteFileGoogleDrive(String fileID, String accessToken) {
		String result;
		try {

			Request req = new Request.Builder()
					.url("https://www.googleapis.com/drive/v2/files/" + fileID)
					.addHeader("Authorization", "Bearer " + accessToken)
					.method("DELETE", null).build();
			Response resp = client.newCall(req).execute();

			if (resp.isSuccessful()) {
				result = resp.body().string();
			} else {
				result = resp.body().string();
			}

		} catch (IOException e) {
			e.printStackTrace();
			// Failures come back as the message string instead of propagating, so callers cannot
			// tell a failure from a reply body by type.
			result = e.getMessage();
		} catch (Exception e) {
			result = e.getMessage();
		}

		return result;
	}

	/**
	 * Downloads /MyPassword/mypassword.dat from Dropbox as text; a non-2xx reply is thrown as a
	 * RuntimeException carrying the reply body.
	 */
	public String downloadFromDropBox(String accessToken) {
		String decrypted;
		try {

			JSONObject arg = new JSONObject();
			// The download endpoint takes its path as JSON in the Dropbox-API-Arg header, not in
			// the body.
			arg.put("path", "/MyPassword/mypassword.dat");

			MediaType mediaType = MediaType
					.parse("application/octet-stream");
			// The endpoint is a POST with every argument in the header, so an empty octet-stream
			// body is sent.
			RequestBody body = RequestBody.create(mediaType, "");

			Request request = new Request.Builder()
					.url("https://content.dropboxapi.com/2/files/download")
					.addHeader("Dropbox-API-Arg", arg.toString())
					.addHeader("Authorization", "Bearer " + accessToken)
					.method("POST", body).build();
			Response response = client.newCall(request).execute();

			if (response.isSuccessful()) {
				decrypted = response.body().string();
			} else {
				throw new RuntimeException(response.body().string());
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} catch (Exception e) {
			// Other exceptions, such as a JSONException from building the arg object, are
			// rewrapped with only their message.
			throw new RuntimeException(e.getMessage());
		}

		return decrypted;
	}

	// 從Google Drive的MyPassword資料夾下載密碼檔
	public String downloadFromGoogleDrive(String accessToken) {

		// Stays empty when no item is titled MyPassword or that folder has no children, so an
		// empty return means nothing was found rather than an error.
		String result = "";
		try {
			// Step one lists the user's Drive files with orderBy=folder; the loop takes the first
			// item whose title matches MyPassword, ignoring case.
			Request req1 = new Request.Builder()
					.url("https://www.googleapis.com/drive/v2/files?orderBy=folder")
					.addHeader("Authorization", "Bearer " + accessToken)
					.method("GET", null).build();
			Response resp1 = client.newCall(req1).execute();

			if (!resp1.isSuccessful()) {
				throw new RuntimeException(resp1.body().string());
			}

			JSONObject json = new JSONObject(resp1.body().string());
			// getJSONArray throws if items is missing, and the generic catch rethrows that as a
			// RuntimeException.
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject folder = items.getJSONObject(i);
				String fileName = folder.getString("title");
				// 若有MyPassword資料夾
				if (fileName.equalsIgnoreCase("MyPassword")) {
					//取得資料夾內的檔案清單
					String folderID = folder.getString("id");
					Request req2 = new Request.Builder()
							.url("https://www.googleapis.com/drive/v2/files/"
									+ folderID + "/children")
							.addHeader("Authorization",
									"Bearer " + accessToken)
							.method("GET", null).build();
					Response resp2 = client.newCall(req2).execute();
					if (resp2.isSuccessful()) {
						json = new JSONObject(resp2.body().string());
						JSONArray fileList = json.getJSONArray("items");
						if (fileList.length() > 0) {
							// Only the first child is read; with several files in the folder, the
							// one returned depends on the order of Drive's reply.
							JSONObject file = fileList.getJSONObject(0);
							String fileID = file.getString("id");

							//取得密碼檔
							Request req3 = new Request.Builder()
									.url("https://www.googleapis.com/drive/v2/files/"
											+ fileID + "?alt=media")
									.addHeader("Authorization",
											"Bearer " + accessToken)
									.method("GET", null).build();
							Response resp3 = client.newCall(req3).execute();
							if (resp3.isSuccessful()) {
								result = resp3.body().string();
							} else {
								// A failed download body is parsed as JSON; if it has an error
								// object only its message is thrown, otherwise the raw body. A
								// non-JSON body makes JSONObject throw, which the outer catch
								// rewraps.
								String body = resp3.body().string();
								json = new JSONObject(body);
								if (json.has("error")) {
									JSONObject error = json
											.getJSONObject("error");
									String errMesg = error
											.getString("message");
									throw new RuntimeException(errMesg);
								} else {
									throw new RuntimeException(body);
								}
							}
						}
					} else {
						throw new RuntimeException(resp2.body().string());
					}
					// Stops after the first matching folder even when it had no files, so later
					// items with the same title are never checked.
					break;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}

		return result;
	}

	// Dropbox上傳檔案.
	public JSONObject uploadToDropBox(Context context, String data, String token)throws JSONException {
		JSONObject result;
		File file = null;
		try {
			// 檔案路徑
			String filePath = context.getCacheDir()
					.getAbsolutePath() + "/mypassword.dat";
			// The file lives at a fixed cache path, so any leftover from an earlier run is removed
			// before it is recreated.
			file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}

			file.createNewFile();

			FileOutputStream outputStream = new FileOutputStream(file);
			try {
				// getBytes() encodes the data with the platform default charset.
				outputStream.write(data.getBytes());
				outputStream.flush();
			} finally {
				outputStream.close();
			}
			MediaType mediaType = MediaType
					.parse("application/octet-stream");
			// 將檔案訊息原始資料內容放到 request body
			RequestBody body = RequestBody.create(mediaType, file);
			// Upload arguments travel in the Dropbox-API-Arg header; overwrite mode replaces a
			// file already at the path and autorename false keeps the fixed name.
			JSONObject arg = new JSONObject();
			arg.put("path", "/MyPassword/mypassword.dat");
			arg.put("mode", "overwrite");
			arg.put("autorename", false);
			arg.put("mute", false);

			Request request = new Request.Builder()
					.url("https://content.dropboxapi.com/2/files/upload")
					.addHeader("Dropbox-API-Arg", arg.toString())
					.addHeader("Authorization", "Bearer " + token)
					.method("POST", body).build();
			Response response = client.newCall(request).execute();

			// The temp file is removed as soon as the request returns; the finally block deletes
			// it again when an exception skips this line.
			file.delete();

			// Both branches parse the body the same way, so an error reply is returned, not
			// thrown, and callers must inspect the object to detect failure; a non-JSON body goes
			// to the catch.
			if (response.isSuccessful()) {
				result = new JSONObject(response.body().string());
			} else {
				result = new JSONObject(response.body().string());
			}

		} catch (IOException e) {
			e.printStackTrace();
			// Local failures become an object whose error_summary holds the message; a null
			// message is stored as the text "null" by String.valueOf.
			result = new JSONObject().put("error_summary", String.valueOf(e.getMessage()));
		} catch (Exception e) {
			result = new JSONObject().put("error_summary", String.valueOf(e.getMessage()));
		} finally {
			if (file != null) {
				file.delete();
			}
		}
		return result;

	}

	// Google Drive 上傳密碼檔
	public JSONObject uploadToGoogleDrive(Context context, String data, String token) throws JSONException {

		JSONObject result;
		File file = null;
		try {
			Request req1 = new Request.Builder()
					.url("https://www.googleapis.com/drive/v2/files?orderBy=folder")
					.addHeader("Authorization", "Bearer " + token)
					.method("GET", null).build();
			Response resp1 = client.newCall(req1).execute();

			if (resp1.isSuccessful()) {
				// 取得Google Drive所有檔案訊息
				JSONObject json = new JSONObject(resp1.body().string());
				JSONArray items = json.getJSONArray("items");
				// Upload replaces rather than updates: the loop does not break, so every item
				// titled MyPassword is deleted, and the text each delete returns is not checked.
				for (int i = 0; i < items.length(); i++) {
					JSONObject folder = items.getJSONObject(i);
					String fileName = folder.getString("title");

					// 搜尋MyPassword資料夾
					if (fileName.equalsIgnoreCase("MyPassword")) {
						String folderID = folder.getString("id");
						// 刪除現有MyPassword資料夾
						deleteFileGoogleDrive(folderID, token);
					}
				}

				String folderTitle = "MyPassword";
				JSONObject folderInfo = new JSONObject();
				folderInfo.put("title", folderTitle);
				folderInfo.put("mimeType",
						"application/vnd.google-apps.folder");

				// The folder is created by posting multipart/related metadata carrying the Drive
				// folder mimeType; the new folder's id is read from the reply.
				RequestBody folderMetadata = new MultipartBody.Builder()
						.setType(MediaType.parse("multipart/related"))
						.addPart(
								RequestBody.create(
										MediaType.parse("application/json"),
										folderInfo.toString())).build();

				// 建立Google Drive MyPassword資料夾
				Request req2 = new Request.Builder()
						.url("https://www.googleapis.com/upload/drive/v2/files")
						.addHeader("Authorization", "Bearer " + token)
						.method("POST", folderMetadata).build();
				Response resp2 = client.newCall(req2).execute();
				if (resp2.isSuccessful()) {
					json = new JSONObject(resp2.body().string());
					// The new folder id becomes the parent of the uploaded file below.
					String folderID = json.getString("id");

					// 檔案路徑
					String filePath = context.getCacheDir()
							.getAbsolutePath() + "/mypassword.dat";
					file = new File(filePath);
					if (file.exists()) {
						file.delete();
					}

					file.createNewFile();

					FileOutputStream outputStream = new FileOutputStream(file);
					try {
						outputStream.write(data.getBytes());
						outputStream.flush();
					} finally {
						outputStream.close();
					}

					// 檔案訊息
					JSONObject fileInfo = new JSONObject();
					fileInfo.put("title", "mypassword.dat");
					// parents is a one-element array holding {"id": folderID}, which places the
					// file inside the new folder.
					JSONArray parentsArray = new JSONArray();
					JSONObject parents = new JSONObject();
					parents.put("id", folderID);
					parentsArray.put(0, parents);
					fileInfo.put("parents", parentsArray);

					// The multipart body carries the JSON metadata part first and then the file
					// content part.
					RequestBody metadata = new MultipartBody.Builder()
							.setType(MediaType.parse("multipart/related"))
							.addPart(
									RequestBody.create(MediaType
											.parse("application/json"), fileInfo
											.toString()))
							.addFormDataPart("file", file.getName(),
									RequestBody.create(MediaType.parse("*/*"), file))
							.build();

					Request req3 = new Request.Builder()
							.url("https://www.googleapis.com/upload/drive/v2/files?uploadType=multipart")
							.addHeader("Authorization", "Bearer " + token)
							.method("POST", metadata).build();
					Response resp3 = client.newCall(req3).execute();
					// 刪除檔案
					file.delete();
					// Success and failure both return the parsed body; a failure reply read this
					// way is checked for an error object elsewhere, the same shape the catch
					// blocks build.
					if (resp3.isSuccessful()) {
						//上傳成功
						json = new JSONObject(resp3.body().string());
						result = json;
					} else {
						//上傳失敗
						json = new JSONObject(resp3.body().string());
						result = json;
					}
				} else {
					//建立資料夾失敗
					json = new JSONObject(resp2.body().string());
					result = json;
				}

			} else {
				//取得檔案清單失敗
				JSONObject json = new JSONObject(resp1.body().string());
				result = json;
			}

		} catch (IOException e) {
			e.printStackTrace();
			// Exceptions become {"error": {"message": ...}}, so callers read service and local
			// failures through one error.message path.
			result = new JSONObject().put("error", new JSONObject().put("message", String.valueOf(e.getMessage())));
		} catch (Exception e) {
			e.printStackTrace();
			result = new JSONObject().put("error", new JSONObject().put("message", String.valueOf(e.getMessage())));
		} finally {
			if (file != null) {
				file.delete();
			}
		}

		return result;
	}

	// Google Drive 更新現有密碼檔
	public JSONObject updateFileToGoogleDrive(Context context, String data, String id, String token) throws JSONException {
		JSONObject result;
		File file = null;
		try {

			// 檔案路徑
			String filePath = context.getCacheDir()
					.getAbsolutePath() + "/mypassword.dat";
			file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}

			file.createNewFile();

			FileOutputStream outputStream = new FileOutputStream(file);
			try {
				outputStream.write(data.getBytes());
				outputStream.flush();
			} finally {
				outputStream.close();
			}

			// 檔案訊息
			JSONObject fileInfo = new JSONObject();
			// Metadata holds only the title; the file to change is chosen by the id in the URL.
			fileInfo.put("title", "mypassword.dat");

			RequestBody metadata = new MultipartBody.Builder().setType(
					MediaType.parse("multipart/related")).addPart(
					RequestBody.create(MediaType.parse("application/json"),
							fileInfo.toString()))
					.addFormDataPart("file", file.getName(),
							RequestBody.create(MediaType.parse("*/*"), file))
					.build();

			// A PUT to the upload endpoint for this id with uploadType=multipart sends the
			// metadata and new content in one request.
			Request req = new Request.Builder()
					.url("https://www.googleapis.com/upload/drive/v2/files/"
							+ id + "?uploadType=multipart")
					.addHeader("Authorization", "Bearer " + token)
					.method("PUT", metadata).build();
			Response response = client.newCall(req).execute();
			// 刪除檔案
			file.delete();
			if (response.isSuccessful()) {
				//上傳密碼檔成功
				JSONObject json = new JSONObject(response.body().string());
				result = json;
			} else {
				//上傳密碼檔失敗
				JSONObject json = new JSONObject(response.body().string());
				result = json;
			}

		} catch (IOException e) {
			e.printStackTrace();
			result = new JSONObject().put("error", new JSONObject().put("message", String.valueOf(e.getMessage())));
		} catch (Exception e) {
			e.printStackTrace();
			result = new JSONObject().put("error", new JSONObject().put("message", String.valueOf(e.getMessage())));
		} finally {
			if (file != null) {
				file.delete();
			}
		}

		return result;

	}

}
