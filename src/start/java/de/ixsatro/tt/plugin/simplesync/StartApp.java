package de.ixsatro.tt.plugin.simplesync;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import cloudstub.DriveServer;
import cloudstub.DropboxServer;
import cloudstub.GraphServer;
import cloudstub.TasksServer;

import de.ixsatro.tt.host.CloudRedirect;
import de.ixsatro.tt.host.HostOs;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test): runs the plug-in under Robolectric as the host opens it. The host app's
 * providers are registered, the cloud stand-ins started, SiSyApp starts, MainActivity is launched
 * with the SYNC action, and its screen is written to target/start/settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		HostOs.install();
		CloudRedirect.to(new DropboxServer().start(), "api.dropboxapi.com", "content.dropboxapi.com");
		CloudRedirect.to(new DriveServer().start(), "www.googleapis.com");
		CloudRedirect.to(new TasksServer().start(), "www.googleapis.com/tasks", "www.googleapis.com/batch");
		CloudRedirect.tunnel(new GraphServer(), "graph.microsoft.com");
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent("de.ixsatro.tt.plugin.simplesync.SYNC")).setup().get();
		final View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 400, 800);
		final Bitmap bitmap = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		final File png = new File("target/start/settings.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Settings screen written to " + png.getAbsolutePath());
	}
}
