/*
 * Checks three things. NativeMediaStore refuses handles that do not name the caller's own valid
 * staged video. It lists an owner's videos newest first. VideoNormalizer keeps a small H.264 file
 * unchanged. Each test starts with a video staged for owner 7 through
 * OfflineQueueTest.stagedVideo. Duration, size, rotation and tracks are faked through
 * Robolectric's shadow retriever and extractor, keyed by the file's absolute path.
 */
package com.alnorel.serviceoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NativeMediaStoreTest {
    private Application app;
    private NativeMediaStore.Asset asset;

    @Before
    public void staged() throws Exception {
        app = AndroidHost.prepare();
        asset = OfflineQueueTest.stagedVideo(app, 7, "video");
    }

    /**
     * Passes only when resolve throws an Exception with exactly this message; if resolve succeeds,
     * fail throws an AssertionError, which is not an Exception, so it is not caught here.
     */
    private void refused(String token, long owner, String reason) {
        try {
            NativeMediaStore.resolve(app, token, owner);
            fail(reason);
        } catch (Exception expected) {
            assertEquals(reason, expected.getMessage());
        }
    }

    @Test
    public void resolveRefusesWhatIsNotTheOwnersStagedVideo() throws Exception {
        // For the right owner, resolve returns an asset pointing at the same file.
        assertEquals(asset.file, NativeMediaStore.resolve(app, asset.token, 7).file);
        refused(asset.token, 8, "wrong_owner");
        // A token with path segments added, or one with its case changed, is refused as a
        // malformed handle.
        refused("../" + asset.token, 7, "invalid_handle");
        refused(asset.token.toUpperCase(), 7, "invalid_handle");
        // Growing the file one byte past MAX_BYTES makes the asset itself invalid.
        new RandomAccessFile(asset.file, "rw").setLength(NativeMediaStore.MAX_BYTES + 1);
        refused(asset.token, 7, "invalid_asset");
        // Rewriting the metadata so that its file entry climbs out of the directory is also
        // refused, even with the right token and owner.
        try (FileOutputStream out = new FileOutputStream(new File(asset.directory, "asset.json"))) {
            out.write(("{\"token\":\"" + asset.token + "\",\"owner\":7,\"file\":\"../../../shared_prefs/x.xml\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        refused(asset.token, 7, "invalid_asset");
    }

    @Test
    public void pendingListsTheOwnersVideosNewestFirst() throws Exception {
        NativeMediaStore.Asset newer = OfflineQueueTest.stagedVideo(app, 7, "newer");
        OfflineQueueTest.stagedVideo(app, 8, "another user's");
        // Directory modification times set the order: newer gets the later time, and owner 8's
        // video is left out of owner 7's list.
        asset.directory.setLastModified(1_000_000L);
        newer.directory.setLastModified(2_000_000L);
        List<NativeMediaStore.Asset> pending = NativeMediaStore.pending(app, 7);
        assertEquals(2, pending.size());
        assertEquals(newer.token, pending.get(0).token);
        assertEquals(asset.token, pending.get(1).token);
    }

    /** A rotated 720p H.264 file within the bitrate limit is inspected and kept as it is. */
    @Test
    public void smallH264VideoIsKeptAsItIs() throws Exception {
        String path = asset.file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 1280, 720), new byte[0]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[0]);

        VideoNormalizer.Info info = VideoNormalizer.inspect(asset.file);
        // The 90-degree rotation swaps the reported size: 1280x720 becomes 720 wide and 1280 high.
        assertEquals(720, info.width);
        assertEquals(1280, info.height);
        // Bitrate is size in bits divided by duration in seconds: 5 bytes * 8000 / 4000 ms = 10
        // bits per second.
        assertEquals(asset.file.length() * 8000L / 4000, info.bitrate);
        assertEquals("video/avc", info.codec);

        Object[] result = new Object[2];
        new VideoNormalizer(app).process(asset, (ready, optimized) -> {
            result[0] = ready;
            result[1] = optimized;
        });
        // Waits for the callback. Optimized false, the same file, unchanged bytes and no
        // normalized output file show that nothing was transcoded.
        AndroidHost.until(() -> result[0] != null);
        assertEquals(false, result[1]);
        assertEquals(asset.file, ((NativeMediaStore.Asset) result[0]).file);
        assertEquals("video", new String(java.nio.file.Files.readAllBytes(asset.file.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(asset.directory, "normalized-" + asset.token + ".mp4").exists());
    }
}
