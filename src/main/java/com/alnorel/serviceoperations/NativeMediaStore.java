/*
 * Stages videos on private storage under filesDir/avj_media_staging/<uuid>/, where each directory
 * holds one video file plus an asset.json descriptor recording the owner, file name, MIME type and
 * state. create makes the directory, and importVideo fills it from a content Uri. save rewrites
 * the descriptor through a synced part file and a rename. resolve and resolveAt reload a handle
 * and validate its format, owner, file containment and size. pending, copyToQueue, acknowledged
 * and acknowledgedQueue are all built on resolution, so an owner id of zero or below is rejected
 * throughout.
 */
package com.alnorel.serviceoperations;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Staging storage for native video. The JSON descriptor is written to a part file
 * and then renamed into place beside the owner-bound video file.
 */
final class NativeMediaStore {
  static final String ROOT = "avj_media_staging";
  /**
   * 100 × 1024 × 1024 = 104,857,600 bytes. This limit applies to imports, to copies into the
   * queue, and to the file size accepted by resolveAt.
   */
  static final long MAX_BYTES = 100L * 1024 * 1024;

  /** Handle descriptor committed beside every staged video. */
  static final class Asset {
    final String token;
    final long owner;
    final File directory;
    File file;
    String mime;
    Asset(String token, long owner, File directory, File file, String mime) {
      this.token = token; this.owner = owner; this.directory = directory; this.file = file; this.mime = mime;
    }
    /**
     * The size is read from disk at each call. The "nativeHandle" key carries the token, and
     * acknowledgedQueue looks for that key in queue "files" entries.
     */
    JSONObject descriptor() throws Exception {
      return new JSONObject()
        .put("nativeHandle", token)
        .put("userId", owner)
        .put("name", file.getName())
        .put("size", file.length())
        .put("mime", mime);
    }
    Uri uri(Context context) {
      // The authority is the package name plus ".fileprovider". getUriForFile throws
      // IllegalArgumentException when the file lies outside the provider's configured paths.
      return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
  }

  static Asset create(Context context, long owner, String mime) throws Exception {
    // A missing or signed-out owner fails before anything is written to disk.
    if (owner <= 0) throw new IOException("authentication_required");
    String token = UUID.randomUUID().toString();
    File directory = new File(new File(context.getFilesDir(), ROOT), token);
    // mkdirs returns false both on failure and when the directory already exists, and either case
    // aborts staging.
    if (!directory.mkdirs()) throw new IOException("staging_storage");
    // Only QuickTime and WebM get their own extensions. Every other type, null included, is staged
    // as .mp4; for example, "video/3gpp" becomes avj-<uuid>.mp4.
    String extension = "video/quicktime".equals(mime) ? "mov"
        : "video/webm".equals(mime) ? "webm" : "mp4";
    Asset asset = new Asset(token, owner, directory, new File(directory, "avj-" + token + "." + extension), mime);
    // The descriptor exists before the video bytes do. resolveAt still rejects the handle until
    // the file is non-empty, so half-imported directories never resolve.
    save(asset, "source_pending");
    return asset;
  }

  static Asset importVideo(Context context, Uri source, long owner, String mime) throws Exception {
    Asset asset = create(context, owner, mime);
    try (InputStream in = context.getContentResolver().openInputStream(source);
         OutputStream out = new FileOutputStream(asset.file)) {
      // A null stream is raised inside the try block so that the catch below still removes the
      // staging directory.
      if (in == null) throw new IOException("source_unavailable");
      copy(in, out, MAX_BYTES);
    } catch (Exception error) {
      // Every failure, including video_too_large from copy, removes the whole staging directory
      // before the exception is rethrown.
      deleteIncomplete(asset);
      throw error;
    }
    // A source that yields zero bytes is treated as a failed import and cleaned up.
    if (asset.file.length() == 0) { deleteIncomplete(asset); throw new IOException("empty_video"); }
    save(asset, "source_ready");
    return asset;
  }

  /**
   * Writes the full payload to asset.json.part, forces it to disk with sync, and then renames it
   * over asset.json. Readers therefore see either the previous descriptor or the new one, never a
   * partial write; a failed rename throws staging_commit.
   */
  static void save(Asset asset, String state) throws Exception {
    JSONObject payload = new JSONObject()
      .put("token", asset.token)
      .put("owner", asset.owner)
      .put("file", asset.file.getName())
      .put("mime", asset.mime)
      .put("state", state)
      .put("updatedAt", System.currentTimeMillis());
    File part = new File(asset.directory, "asset.json.part");
    File committed = new File(asset.directory, "asset.json");
    try (FileOutputStream out = new FileOutputStream(part)) {
      out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
      out.getFD().sync();
    }
    if (!part.renameTo(committed)) throw new IOException("staging_commit");
  }

  static Asset resolve(Context context, String token, long owner) throws Exception {
    return resolveAt(context.getFilesDir(), token, owner);
  }

  private static Asset resolveAt(File filesRoot, String token, long owner) throws Exception {
    // Accepts only lowercase hex in UUID layout, which is the form UUID.toString() produces. This
    // also keeps path separators and ".." out of the directory name; an uppercase handle is
    // rejected.
    if (owner <= 0 || token == null
        || !token.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
      throw new IOException("invalid_handle");
    }
    File directory = new File(new File(filesRoot, ROOT), token);
    File descriptor = new File(directory, "asset.json");
    // The descriptor is capped at 8192 bytes both here and by the copy limit below, so an
    // oversized descriptor is refused before it is parsed.
    if (!descriptor.isFile() || descriptor.length() > 8192) throw new IOException("missing_handle");
    JSONObject payload;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream input = new FileInputStream(descriptor)) { copy(input, bytes, 8192); }
    payload = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
    // optLong returns 0 for a missing owner, which can never match the positive owner required
    // above. The token stored in the descriptor must also match the directory name.
    if (payload.optLong("owner") != owner || !token.equals(payload.optString("token"))) {
      throw new IOException("wrong_owner");
    }
    File file = new File(directory, payload.getString("file"));
    File canonicalDirectory = directory.getCanonicalFile();
    // The canonical path must lie strictly inside the asset directory, so a "file" value such as
    // "../x" or an absolute path is refused. The file must also exist and hold between 1 and
    // MAX_BYTES bytes.
    if (!file.getCanonicalPath().startsWith(canonicalDirectory.getPath() + File.separator)
        || !file.isFile() || file.length() <= 0 || file.length() > MAX_BYTES) {
      throw new IOException("invalid_asset");
    }
    // A descriptor without a mime value falls back to video/mp4.
    return new Asset(token, owner, directory, file, payload.optString("mime", "video/mp4"));
  }

  /** Most recent assets for a specific account, at most 30. */
  static List<Asset> pending(Context context, long owner) {
    ArrayList<Asset> reviewable = new ArrayList<>();
    File root = new File(context.getFilesDir(), ROOT);
    File[] directories = root.listFiles(File::isDirectory);
    if (directories == null) return reviewable;
    // Sorts newest directories first by modification time, so the cap of 30 keeps the most recent
    // ones.
    Arrays.sort(directories, Comparator.comparingLong(File::lastModified).reversed());
    for (File directory : directories) {
      try {
        // Directories belonging to other owners, and incomplete or corrupt ones, throw and are
        // skipped. Only successfully resolved assets count toward the 30.
        Asset asset = resolve(context, directory.getName(), owner);
        reviewable.add(asset);
      } catch (Exception ignored) {}
      if (reviewable.size() >= 30) break;
    }
    return reviewable;
  }

  /** Copy a staged asset's bytes into a queue file and sync it to disk. */
  static void copyToQueue(Context context, String token, long owner, File destination) throws Exception {
    // Resolves the handle again so that the owner and file checks hold at copy time. The
    // destination is overwritten and synced before this returns.
    Asset asset = resolve(context, token, owner);
    try (InputStream input = new FileInputStream(asset.file); FileOutputStream output = new FileOutputStream(destination)) {
      copy(input, output, MAX_BYTES);
      output.getFD().sync();
    }
  }

  static void acknowledged(Context context, String token, long owner) {
    // Deletes the staging directory only when the handle resolves for this owner; every error is
    // swallowed.
    try { deleteIncomplete(resolve(context, token, owner)); } catch (Exception ignored) {}
  }

  /** Remove the staged assets referenced by the "files" entries of a queue descriptor. */
  static void acknowledgedQueue(File streamFile, JSONObject queue) {
    try {
      // Expects streamFile to sit two directory levels below the files root, because ROOT is
      // resolved against this grandparent. The queue's top-level "userId" is used as the owner for
      // every entry.
      File filesRoot = streamFile.getParentFile().getParentFile();
      JSONArray files = queue.optJSONArray("files");
      if (files == null) return;
      for (int index = 0; index < files.length(); index++) {
        JSONObject descriptor = files.optJSONObject(index);
        // Entries that are not objects, or that have no nativeHandle, are skipped. A handle that
        // fails to resolve is skipped on its own, without stopping the loop.
        if (descriptor == null || descriptor.optString("nativeHandle").isEmpty()) continue;
        try {
          deleteIncomplete(resolveAt(filesRoot, descriptor.getString("nativeHandle"),
            queue.optLong("userId")));
        } catch (Exception ignored) {}
      }
    } catch (Exception ignored) {}
  }

  static void deleteIncomplete(Asset asset) {
    File[] children = asset.directory.listFiles();
    // Deletes only plain files. The directory delete after this succeeds only when nothing is left
    // inside.
    if (children != null) for (File child : children) if (child.isFile()) child.delete();
    asset.directory.delete();
  }

  /**
   * The running total is checked before each chunk is written, so the output never exceeds the
   * limit. For example, with a limit of 8192 and a 10,000-byte input, the first read brings the
   * total to 10,000 and the method throws before writing anything.
   */
  private static void copy(InputStream input, OutputStream output, long limit) throws Exception {
    byte[] buffer = new byte[64 * 1024];
    long copied = 0;
    int count;
    while ((count = input.read(buffer)) != -1) {
      copied += count;
      if (copied > limit) throw new IOException("video_too_large");
      output.write(buffer, 0, count);
    }
  }

}
