/*
 * Checks ContactHandler and Image against Robolectric's shadow system services. The contact test
 * looks at what the shadow activity started and at what the shadow content resolver recorded or
 * was told to return. The image test writes a real JPEG with javax.imageio into the app's cache
 * directory and reads the compressed result back.
 */
package com.alvarex.ditucuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.BlockedNumberContract;
import android.provider.ContactsContract;


import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ContactAndImageTest {
    /**
     * Robolectric's application; its shadow content resolver records inserts and serves stubbed
     * cursors.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void editContact_opensTheContact_and_blockNumber_insertsIt() {
        // A screen makes this call, with its own activity as the context.
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The started intent's data is the contacts content URI with the id appended, so 42 gives
        // .../contacts/42.
        new ContactHandler().editContact(screen, 42);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content://com.android.contacts/contacts/42", started.getData().toString());

        // Blocking goes through the application context, and exactly one row must reach the
        // blocked-numbers table with the number unchanged.
        new ContactHandler().blockNumber(app, "+5351234567");
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(BlockedNumberContract.BlockedNumbers.CONTENT_URI, inserts.get(0).getUri());
        assertEquals("+5351234567", inserts.get(0).getContentValues()
                .getAsString(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER));
    }

    @Test
    public void get_contact_info_readsPhoneLookup_orGivesEmpty() {
        // With no cursor stubbed, the lookup finds no row, and get_contact_info gives an empty
        // string instead of null.
        assertEquals("", ContactHandler.get_contact_info(app, "+5351234567", "display_name"));
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList("display_name"));
        cursor.setResults(new Object[][]{{"Ana"}});
        // The stub matches only this exact URI, the phone-lookup filter with the encoded number,
        // so get_contact_info must query it that way to read the name from the requested column.
        shadowOf(app.getContentResolver()).setCursor(Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+5351234567")), cursor);
        assertEquals("Ana", ContactHandler.get_contact_info(app, "+5351234567", "display_name"));
    }

    @Test
    public void compress_scalesToTheDefaultSize_andGivesNullForAMissingFile() throws Exception {
        // Seeded random noise makes a large JPEG that comes out the same on every run, so a
        // smaller output shows real re-encoding and not a copy.
        BufferedImage source = new BufferedImage(1400, 1400, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int y = 0; y < 1400; y++)
            for (int x = 0; x < 1400; x++)
                source.setRGB(x, y, random.nextInt(0x1000000));
        File sourceFile = new File(app.getCacheDir(), "source.jpg");
        ImageIO.write(source, "jpg", sourceFile);

        // No size or quality is stored in prefs, so Image falls back to its own defaults: a 1400
        // by 1400 source comes back 700 by 700.
        File compressed = new File(new Image(app).compress(sourceFile.getAbsolutePath()));
        BufferedImage result = ImageIO.read(compressed);
        assertEquals(700, result.getWidth());
        assertEquals(700, result.getHeight());
        assertTrue(compressed.length() < sourceFile.length());

        // A path to a file that does not exist gives null instead of throwing.
        assertNull(new Image(app).compress(new File(app.getCacheDir(), "missing.jpg").getAbsolutePath()));
    }
}
