/*
 * Static helpers for an Android forms client. They copy files and bundled assets into the app's
 * private storage and the current user's folder, and provide a Base64 codec that the device-bound
 * password encryption passes its ciphertext through. Other helpers query the device and screen,
 * rewrite URL, XML and HTML strings, and clear cached credentials. The only mutable static is the
 * cached CPU frequency, filled on the first isSlowDevice call. Methods that work in the user's
 * folder read the current user from the application context, which must be a GlobalVariables.
 * copySrcFiles relies on isAppUpdated running first, because that call removes the stale resource
 * folder.
 */
package ellefen.forms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.webkit.CookieManager;

import ellefen.forms.OneDrive.OneDriveManager;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.formsManager.EllefenApplication;
import ellefen.forms.formsManager.ManagerForms;
import ellefen.forms.instances.Instance;
import ellefen.forms.parsers.XPathParser;
import ellefen.forms.user.CurrentUser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Utils {
    public static final String PLATFORM_TYPE = "2";
    public static final String SAVEPASSWORD = "SAVEPASSWORD";
    public static final String SSO_PASSWORD = "<SSO_PASSWORD>";
    /**
     * Character buffer size that getContentFile gives its BufferedReader.
     */
    public static final int BUFFER = 1024;
    /**
     * Threshold in kHz for isSlowDevice: a maximum CPU frequency at or below 550000 kHz (550 MHz)
     * counts as slow.
     */
    private static final int MAX_FREQUENCY_SLOW_DEVICE = 550000;

    /**
     * Resolves dirName inside the app's private files directory through getFileStreamPath, not
     * inside the current user's folder that the delete helpers use; any exception is logged and
     * reported as false.
     */
    public static boolean dirExist (Context context, String dirName)
    {
        try
        {
            File dir;

            dir = context.getFileStreamPath(dirName);
            return dir.exists();
        }
        catch (Exception ex)
        {
            Log.e("Utils", "Failed to get if a directory exists " + ex.getMessage());
            return false;
        }
    }

    /**
     * Deletes the folder dirName under the current user's path, going one level deep: top-level
     * files are deleted, each subdirectory has its entries deleted before the subdirectory itself,
     * then the folder is removed. Individual delete results are not checked, so true means only
     * that no exception occurred; a missing folder also returns true.
     */
    public static boolean deleteDir (Context context, String dirName)
    {
        try
        {
            CurrentUser user = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
            File dir = new File(user.getPath(context) + "/" + dirName);
            if (dir.exists())
            {
                // listFiles returns null when the existing path is not a readable directory; the
                // loop then throws, and the catch turns that into false.
                File[] files = dir.listFiles();
                for (File f : files)
                {
                    if (f.isFile())
                        f.delete();
                    else
                    {
                        File[] files1 = f.listFiles();
                        for (File f1 : files1)
                            f1.delete();
                        f.delete();
                    }
                }
                dir.delete();
            }
            return true;
        }
        catch (Exception ex)
        {
            Log.e("Utils", "Failed to get if a directory exists " + ex.getMessage());
            return false;
        }
    }

    /**
     * Deletes only the plain files directly inside the user's dirName folder; subdirectories and
     * the folder itself are kept. Returns true when the folder is missing and false only if an
     * exception was thrown.
     */
    public static boolean deleteContentDir (Context context, String dirName)
    {
        try
        {
            CurrentUser user = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
            File dir = new File(user.getPath(context) + "/" + dirName);
            if (dir.exists())
            {
                File[] files = dir.listFiles();
                for (File f : files)
                {
                    if (f.isFile())
                        f.delete();
                }
            }
            return true;
        }
        catch (Exception ex)
        {
            Log.e("Utils", "Failed to get if a directory exists " + ex.getMessage());
            return false;
        }
    }

    /**
     * The 64-character Base64 alphabet shared by both codec methods: a character's index is the
     * 6-bit value it encodes, so 'A' stands for 0 and '/' for 63.
     */
    static final String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Encodes nLen bytes of arybS starting at nOffset, turning each group of three input bytes (24
     * bits) into four alphabet characters and inserting a newline after every 72 input bytes. The
     * result array is sized exactly for that: nLen 3 gives (3+2)/3*4 = 4 characters, and nLen 72
     * gives 96 characters plus 1 newline.
     */
    public static String bytesToBase64(byte[] arybS, int nOffset, int nLen)
    {
        // The mapping table is rebuilt from charSet on every call, so callers need no setup.
        final byte[] arybMapping = new byte[64];

        for ( int nMap=0; nMap<arybMapping.length; nMap++ )
            arybMapping[nMap] = (byte) charSet.charAt( nMap );

        byte[] arybResult = new byte[ (nLen+2)/3*4 + nLen/72 ];

        int nEnd = nOffset + nLen;
        int nResIdx = 0;
        int nPos = 0;      // position inside the current group of 3 input bytes
        int nCol = 0;
        byte bPrev = 0;

        for ( int nIdx = nOffset; nIdx < nEnd; nIdx++ )
        {
            byte bInbyte = arybS[ nIdx ];
            // nPos counts 1..3 within the current group, and bPrev keeps the previous byte, whose
            // low bits become the high bits of the next character. Byte 1 gives its top 6 bits;
            // byte 2 joins byte 1's low 2 bits with its own top 4; byte 3 joins byte 2's low 4
            // bits with its top 2, then emits its own low 6.
            switch ( ++nPos )
            {
                // The & masks are needed because Java bytes are signed: shifting a negative byte
                // right brings in one bits, and the mask strips them so the index stays in 0..63.
                case 1 : arybResult[ nResIdx++ ] = arybMapping[ (bInbyte>>2) & 0x3F ];
                    break;
                case 2 : arybResult[ nResIdx++ ] = arybMapping[ (bPrev<<4) & 0x30 | (bInbyte>>4) & 0xF ];
                    break;
                case 3 : arybResult[ nResIdx++ ] = arybMapping[ (bPrev<<2) & 0x3C | (bInbyte>>6) & 0x3 ];
                    arybResult[ nResIdx++ ] = arybMapping[ bInbyte & 0x3F ];
                    nPos = 0;
                    break;
            }

            // line break after every 72 input bytes
            if ( ++nCol >= 72 )
            {
                arybResult[ nResIdx++ ] = (byte) 0x0A;
                nCol = 0;
            }
            bPrev = bInbyte;
        }

        // not mod3, fill up with padding
        switch ( nPos )
        {
            // After the loop nPos is how many bytes the last incomplete group held. With 1
            // leftover byte, its low 2 bits form a final character followed by two padding
            // characters. With 2 leftover bytes, the second one's low 4 bits form a final
            // character followed by one padding character. Either way every group ends as four
            // characters.
            case 1 : arybResult[ nResIdx++ ] = arybMapping[ (bPrev<<4) & 0x30 ];
                arybResult[ nResIdx++ ] = (byte) 0x3D;
                arybResult[ nResIdx++ ] = (byte) 0x3D;
                break;
            case 2 : arybResult[ nResIdx++ ] = arybMapping[ (bPrev<<2) & 0x3C ];
                arybResult[ nResIdx++ ] = (byte) 0x3D;
                break;
        }
        return new String(arybResult);
    }

    /**
     * Decodes text written with the same alphabet. Newlines are removed first, then characters are
     * consumed until the first one outside the alphabet, so a trailing padding run ends decoding.
     */
    public static byte[] base64ToBytes(String sBase64 )
    {
        // Reverse lookup from character code to 6-bit value; the fill value marks codes outside
        // the alphabet and stops the loop below.
        final byte[] arybBase64Mapping = new byte[256];
        Arrays.fill( arybBase64Mapping, (byte) 0xFF );

        byte[] arybMapping = new byte[64];

        for ( int nMap=0; nMap<arybMapping.length; nMap++ )
            arybMapping[nMap] = (byte) charSet.charAt( nMap );

        // The loop counts down from 63 to 0 with a byte counter; every alphabet character has a
        // code below 128, so using it as an index stays positive.
        for ( byte nIdx = (byte) (arybMapping.length-1); nIdx >= 0; nIdx -- )
            arybBase64Mapping[ arybMapping[ nIdx ] ] = nIdx;

        // Removing the newlines that bytesToBase64 inserts is required, because a newline maps to
        // the stop marker and would end decoding early.
        sBase64 = sBase64.replace("\n", "");
        int nLen = sBase64.length();
        int nExtra = 0;

        if ( sBase64.endsWith( "=" ) ) nExtra++;
        if ( sBase64.endsWith( "==" ) ) nExtra++;

        // Output length is 3 bytes per 4-character group minus one per padding character, so
        // "QUJD" gives 3 bytes and "QUI=" gives 2.
        int nResLen = ( nLen+3 )/4*3 -nExtra;

        byte[] arybResult = new byte[ nResLen ];

        int nIdx = 0, nCarry, nLoop = 0;
        byte bBase64;

        // For padded input, the step after the last full byte writes one byte past the array. The
        // third character of "QUI=" starts a byte at index 2 of a 2-byte result; the empty catch
        // ends decoding there and returns the bytes already filled. A character code above 255
        // also lands in that catch.
        try
        {

            while ( ( nIdx < nLen ) && ( ( bBase64 = arybBase64Mapping[ sBase64.charAt( nIdx ) ] ) != (byte) 0xFF ) )
            {
                // Each character adds 6 bits. Position 0 fills the top 6 bits of the current byte,
                // positions 1 and 2 each finish the current byte and start the next, and position
                // 3 finishes it, so four characters complete three bytes.
                switch ( nIdx % 4 )
                {
                    case 0 : arybResult[ nLoop ] = (byte) ( bBase64 << 2 );
                        break;
                    case 1 : arybResult[ nLoop++ ] |= (byte) ( ( bBase64>>4) & 0x3);
                        arybResult[ nLoop ] = (byte) ( bBase64 << 4 );
                        break;
                    case 2 : arybResult[ nLoop++ ] |= (byte) ( ( bBase64>>2) & 0xF );
                        arybResult[ nLoop ] = (byte) ( bBase64 << 6 );
                        break;
                    case 3 : arybResult[ nLoop++ ] |= (byte) ( bBase64 & 0x3F );
                }

                nIdx++;
            }
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {

        }
        return arybResult;
    }

    /**
     * Copies the bundled help page, tutorial page, tablet image and every entry of the "form"
     * asset folder into the private "res" folder. This happens only when that folder is absent or
     * the app version has changed.
     */
    public static void copySrcFiles (Context cx)
    {
        // will delete, and then recopy, all the source files...!
        try
        {
            // isAppUpdated must run before dirExist: on a version change it deletes the old res
            // folder, so that mkdirs below can create it afresh.
            boolean appUpdated = isAppUpdated(cx, "res");
            if (!dirExist(cx, "res") || appUpdated)
            {
                File dir = cx.getFileStreamPath("res");
                // mkdirs returns false when the folder already exists, so files are copied only
                // into a freshly created folder and never into one that survived.
                if (dir.mkdirs())
                {
                    Utils.copyFile(cx.getAssets().open("help.html"), dir + "/help.html");
                    Utils.copyFile(cx.getAssets().open("ellefenNowTutorial.html"), dir + "/ellefenNowTutorial.html");
                    Utils.copyFile(cx.getAssets().open("visualForTablet.png"), dir + "/visualForTablet.png");
                    // Entries of the form asset folder are copied flat into res under their own
                    // names; an empty name is skipped.
                    String[] files = cx.getAssets().list("form");
                    if (files != null)
                        for( int i = 0; i < files.length; i++ )
                            if (!files[i].equals(""))
                            {
                                String name = files[i];
                                Log.i("Utils", "file " + name);
                                Utils.copyFile(cx.getAssets().open("form/" + name), dir + "/" + name);
                            }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e("Utils", "Failed to copy files " + ex.getMessage());
        }
    }

    /**
     * Compares the version held by the database adapter with the apk_version string resource. When
     * they differ, it stores the new versions through setAppVersions first, then deletes the files
     * directly inside dirName and the folder itself, so the next call sees no change and returns
     * false.
     */
    private static boolean isAppUpdated (Context cx, String dirName)
    {
        // checks whether the app version has changed
        EllefenDBAdapter dba = new EllefenDBAdapter(cx);
        String oldVersion = dba.getAPKVersion();
        CharSequence currentVersion = cx.getText(R.string.apk_version);
        boolean res = !oldVersion.equals(currentVersion);
        Log.i("ellefen.forms.Utils", "isAppUpdated: " + res);
        if (res)
        {
            dba.setAppVersions();
            // delete files
            File dir = cx.getFileStreamPath(dirName);
            File[] files = dir.listFiles();
            // listFiles gives null when the folder doesn't exist, and the null check lets the
            // method still return true in that case.
            if (files != null)
                for(File f : files)
                    f.delete();
            dir.delete();
        }
        return res;
    }

    /**
     * Encrypts pw with AES in ECB mode under a key made of the device id written twice, then
     * encodes the result with bytesToBase64. Returns null if any step throws, for instance when
     * the key's byte length is not one AES accepts (16, 24 or 32).
     */
    public static String encryptPassword (Context context, String pw)
    {
        byte[] tObut2;

        try
        {
            String mySchnell = (getDeviceId(context) + getDeviceId(context));
            byte[] tBuf1 = mySchnell.getBytes();
            SecretKeySpec aesKey = new SecretKeySpec(tBuf1, "AES");
            // The length and a '|' are put in front so decryptPassword can recover the exact text;
            // "abc" becomes "3|abc".
            String pw1 = Integer.toString(pw.length()) + "|" + pw;
            Cipher AESCipher = Cipher.getInstance("AES/ECB/NoPadding");

            AESCipher.init(Cipher.ENCRYPT_MODE, aesKey );
            // NoPadding needs whole 16-byte blocks, so the bytes are zero-extended to the next
            // multiple of 16: "3|abc" is 5 bytes and becomes 16, while a 16-byte text stays 16.
            tObut2 = AESCipher.doFinal(Arrays.copyOf(pw1.getBytes(), (pw1.getBytes().length + 15) / 16 * 16));
        }
        catch (Exception ex)
        {
            Log.e("Utils.encryptPassword", String.valueOf(ex.getMessage()));
            tObut2 = null;
        }
        if (tObut2 == null)
            return null;
        return new String(bytesToBase64(tObut2, 0, tObut2.length));
    }

    /**
     * Reverses encryptPassword on the same device. It decodes the Base64 text and decrypts with
     * the same device-derived key. It then reads the number before the first '|' and returns that
     * many characters after it, which drops the zero fill. Ciphertext made under another device id
     * does not give back the original text. A decryption error returns null, while a result
     * without '|' or a leading number throws from valueOf or substring.
     */
    public static String decryptPassword (Context context, String tSBase64Input)
    {
        byte[] tObut2 = base64ToBytes(tSBase64Input);
        byte[] buffer1;

        try
        {
            String mySchnell = (getDeviceId(context) + getDeviceId(context));
            byte[] tBuf1 = mySchnell.getBytes();
            SecretKeySpec aesKey = new SecretKeySpec(tBuf1, "AES");
            Cipher AESCipher = Cipher.getInstance("AES/ECB/NoPadding");

            AESCipher.init(Cipher.DECRYPT_MODE, aesKey );
            buffer1 = AESCipher.doFinal(tObut2);
        }
        catch (Exception ex)
        {
            Log.e("Utils.decryptPassword", String.valueOf(ex.getMessage()));
            buffer1 = null;
        }
        if (buffer1 == null)
            return null;
        String tS1 = new String(buffer1);
        int i = tS1.indexOf('|');
        int j = Integer.valueOf(tS1.substring(0, i));
        return tS1.substring(i + 1, i + j + 1);
    }

    /**
     * Returns the AES key stored under alias in the Android key store, creating it on first use
     * with GCM block mode and no padding, so later calls with the same alias get the same key.
     */
    private static SecretKey getSecretKey(String alias) throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException, KeyStoreException, IOException, CertificateException,
            UnrecoverableEntryException

    {
        KeyStore keyStore;

        // Get the instance of the Android Key Store.
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before it can be queried; for the Android key store the load
        // parameter is null.
        keyStore.load(null);

        // Check whether the alias is already assigned, indicating a key has already been generated.
        if (!keyStore.containsAlias(alias))
        {
            // Since the KeyStore does not contain the alias, create a key under that alias.
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // This is used to indicate that the key should only be used for symmetric encryption and decryption
            keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT |
                    KeyProperties.PURPOSE_DECRYPT)
                    // This configures the block mode for this key.
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            // Essentially, generate the key for later use.
            return keyGenerator.generateKey();
        }
        else
        {
            // If the alias is already in use, then a key already exists under that alias. Get the existing key.
            KeyStore.SecretKeyEntry secretKeyEntry =
                    (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
            return secretKeyEntry.getSecretKey();
        }
    }

    /**
     * Copies a file in 8 KB chunks through a buffered stream, overwriting an existing target.
     * Returns false if opening, reading or writing throws an IOException, and true otherwise.
     */
    public static boolean copyFile(String fromFile, String toFile)
    {
        byte[] buffer = new byte[8192];
        FileInputStream fis = null;
        BufferedOutputStream bos = null;
        try
        {
            fis = new FileInputStream(fromFile);
            FileOutputStream fos = new FileOutputStream(toFile);
            bos = new BufferedOutputStream(fos, 8192);

            for (;;) {
                int count = fis.read(buffer, 0, 8192);
                if (count == -1) {
                    break;
                }
                bos.write(buffer, 0, count);
            }
            fis.close();
            bos.flush();
            bos.close();
        }
        catch (IOException ex)
        {
            Log.e("Utils.copyFile error: ", String.valueOf(ex.getMessage()));
            return false;
        }
        finally
        {
            // Closing again here releases the streams when an exception stopped the copy before
            // the closes above; failures while closing are ignored.
            try { if (fis != null) fis.close(); } catch (IOException e) { }
            try { if (bos != null) bos.close(); } catch (IOException e) { }
        }
        return true;
    }

    /**
     * Deletes the plain files directly inside the user's dirName folder and keeps subdirectories
     * and the folder. These are the same steps as deleteContentDir, again returning true for a
     * missing folder.
     */
    public static boolean deleteFormContentDir (Context context, String dirName)
    {
        try
        {
            CurrentUser user = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
            File dir = new File(user.getPath(context) + "/" + dirName);
            if (dir.exists())
            {
                File[] files = dir.listFiles();
                for (File f : files)
                {
                    if (f.isFile())
                        f.delete();
                }
            }
            return true;
        }
        catch (Exception ex)
        {
            Log.e("Utils", "Failed to get if a directory exists " + ex.getMessage());
            return false;
        }
    }

    /**
     * Copies a stream to a file in 8 KB chunks and closes from when the loop ends or fails, so
     * callers must not reuse the stream they pass. IOExceptions propagate to the caller, and the
     * target is truncated as soon as it is opened.
     */
    public static void copyFile (InputStream from, String toFile) throws IOException {
        byte[] buffer = new byte[8192];
        FileOutputStream fos = new FileOutputStream(toFile);
        BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);

        try {
            for (;;) {
                int count = from.read(buffer, 0, 8192);
                if (count == -1) {
                    break;
                }
                bos.write(buffer, 0, count);
            }
        } finally {
            from.close();
            bos.flush();
            bos.close();
        }
    }

    /**
     * Maps the running SDK level to a label, grouping a release's minor levels under one name. Any
     * level not listed, such as 28, gives "SDK version: 28". getUserAgent puts this label into the
     * user agent.
     */
    public static String getOS ()
    {
        int sdk = android.os.Build.VERSION.SDK_INT;
        Log.i("Utils.getOS", "SDK version: " + sdk);
        switch(sdk)
        {
            case android.os.Build.VERSION_CODES.CUPCAKE: return "CUPCAKE (1.5)";
            case android.os.Build.VERSION_CODES.DONUT: return "DONUT (1.6)";
            case android.os.Build.VERSION_CODES.ECLAIR: return "ECLAIR (2.0)";
            case android.os.Build.VERSION_CODES.ECLAIR_0_1: return "ECLAIR_0_1";
            case android.os.Build.VERSION_CODES.ECLAIR_MR1: return "ECLAIR (2.1)";
            case android.os.Build.VERSION_CODES.FROYO: return "FROYO (2.2)";
            case android.os.Build.VERSION_CODES.GINGERBREAD:
            case android.os.Build.VERSION_CODES.GINGERBREAD_MR1: return "GINGERBREAD (2.3)";
            case android.os.Build.VERSION_CODES.HONEYCOMB:
            case android.os.Build.VERSION_CODES.HONEYCOMB_MR1:
            case android.os.Build.VERSION_CODES.HONEYCOMB_MR2: return "HONEYCOMB (3.x)";
            case android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH:
            case android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1: return "ICE CREAM SANDWICH (4.0)";
            case android.os.Build.VERSION_CODES.JELLY_BEAN:
            case android.os.Build.VERSION_CODES.JELLY_BEAN_MR1:
            case android.os.Build.VERSION_CODES.JELLY_BEAN_MR2: return "JELLY BEAN (4.x)";
            case 19:
            case android.os.Build.VERSION_CODES.KITKAT_WATCH: return "KITKAT (4.4)";
            case android.os.Build.VERSION_CODES.LOLLIPOP:
            case android.os.Build.VERSION_CODES.LOLLIPOP_MR1: return "LOLLIPOP (5.0.1)";
            default: return "SDK version: " + sdk;
        }
    }

    /**
     * Reads Build.MANUFACTURER through reflection; a SecurityException yields "unavailable" and
     * the other reflection failures yield "error".
     */
    public static String getDeviceManufacturer()
    {
        try
        {
            return (String) Build.class.getField("MANUFACTURER").get(null);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            return "unavailable";
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
            return "error";
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            return "error";
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
            return "error";
        }
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getWidth();
    }

    public static int getScreenHeight(Activity activity)
    {
        return activity.getWindowManager().getDefaultDisplay().getHeight();
    }
    // max freq for CPU
    private static int maxFreq;
    /**
     * Reads the CPU's maximum frequency once and caches it in maxFreq. A value of 0 means not yet
     * read, and -1 means the value couldn't be parsed, so the device counts as slow without
     * another read. If the read throws an IOException the field stays 0: that call treats 0 as
     * slow, and the next call tries again.
     */
    public static boolean isSlowDevice()
    {
        if (maxFreq == 0)
        {
            maxFreq = getMaxCPUFrequency();
            return maxFreq <= MAX_FREQUENCY_SLOW_DEVICE; // in KHz
        }
        else
        if (maxFreq == -1)
            return true;   // avoid to try again the reading of max freq
        else
            return maxFreq <= MAX_FREQUENCY_SLOW_DEVICE; // in KHz
    }

    /**
     * Runs cat on the sysfs file for cpu0's maximum frequency and parses the first line read as a
     * value in kHz. The value is stored in maxFreq as well as returned, and a parse failure stores
     * -1.
     */
    private static int getMaxCPUFrequency()
    {
        ProcessBuilder cmd;
        try
        {
            String[] args = { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
            cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[1024];
            while(in.read(re) != -1)
            {
                try
                {
                    maxFreq = Integer.parseInt((new String(re)).split("\n")[0]);
                }
                catch (NumberFormatException ex)
                {
                    maxFreq = -1;
                    Log.e("Utils", String.valueOf(ex.getMessage()));
                }
            }
            in.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        Log.i ("Utils", "max CPU: " + maxFreq);
        return maxFreq;
    }

    /**
     * Builds the installer page address from the web service URL: the URL is lowercased, the first
     * match of the service path is removed and installer.aspx is appended, so the result is always
     * lowercase. replaceFirst treats the path as a regex, where each dot matches any character.
     */
    public static String getInstallerURL (Context context)
    {
        String temp = context.getString(R.string.webservice_url).toLowerCase();
        temp = temp.replaceFirst("formopublishmanager/service.asmx", "");
        return temp + "installer.aspx";
    }

    /**
     * Same derivation as getInstallerURL, ending in redirect.aspx instead.
     */
    public static String getRedirectURL (Context context)
    {
        String temp = context.getString(R.string.webservice_url).toLowerCase();
        temp = temp.replaceFirst("formopublishmanager/service.asmx", "");
        return temp + "redirect.aspx";
    }

    /**
     * Returns the Android ID read through Settings, or an empty string when the read throws or
     * gives null. The password encryption key is built from this value, so a changed id leaves
     * earlier encrypted passwords unrecoverable.
     */
    public static String getDeviceId (Context context)
    {
        String deviceId = "";
        try
        {
            deviceId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception ex)
        {
            Log.e ("ellefen.forms.Utils", "cannot retrieve Settings.Secure.ANDROID_ID " + (ex.getMessage() != null ? ex.getMessage() : ""));
        }
        if (deviceId == null)
            deviceId = "";
        return deviceId;
    }

    /**
     * True only on HONEYCOMB or later when the screen layout is at least the extra-large size
     * class; earlier levels always give false.
     */
    public static boolean isWideScreen (Context context)
    {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            result = (context.getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE));
        return result;
    }

    /**
     * Maps the HTTP status of a submit to an error code. 400, 401, 403 and 500 have their own
     * codes; any other value, including a success status, falls back to errSubmit.
     */
    public static Instance.SubmitErrCode getErrorMessage (int code)
    {
        Instance.SubmitErrCode errCode;
        switch (code)
        {
            case 400:
                errCode = Instance.SubmitErrCode.errBadRequest;
                break;
            case 401:
                errCode = Instance.SubmitErrCode.errInvalidCredentials;
                break;
            case 403:
                errCode = Instance.SubmitErrCode.errSubmit403;
                break;
            case 500:
                errCode = Instance.SubmitErrCode.errSubmit500;
                break;
            default:
                errCode = Instance.SubmitErrCode.errSubmit;
                break;
        }

        return errCode;
    }

    /**
     * Normalizes a possibly partly encoded URL. It is fully decoded first, then split by URL and
     * rebuilt with the multi-argument URI constructor, which quotes characters illegal in each
     * part, so a path "a b" or "a%20b" both come out as "a%20b". URLDecoder also turns '+' into a
     * space, which is then written as %20. A missing port is -1, which URI treats as no port.
     */
    public static String getEncodedUrl (String url) throws UnsupportedEncodingException, MalformedURLException,
            URISyntaxException
    {
        String decodedURL = URLDecoder.decode(url, "UTF-8");
        URL parsed = new URL(decodedURL);
        return new URI(parsed.getProtocol(),
                parsed.getUserInfo(), parsed.getHost(),
                parsed.getPort(), parsed.getPath(),
                parsed.getQuery(), parsed.getRef()).toURL().toString();
    }

    /**
     * Compares two dotted version strings.
     * Returns true if the first differing number of oldValue is greater than that of newValue,
     * or if the two versions have a different number of parts.
     */
    public static boolean compareVersions (String oldValue, String newValue)
    {
        // Parts are compared left to right and the first unequal pair decides. Old "2.1.0" against
        // new "2.0.5" gives true, and old "1.9" against new "1.10" gives false. Equal versions and
        // null arguments give false, and a part that isn't a number is skipped.
        boolean result = false;
        if (oldValue != null && newValue != null)
        {
            String[] values1 = newValue.split("\\.");
            String[] values2 = oldValue.split("\\.");
            if (values1.length == values2.length)
            {
                for (int i = 0; i < values1.length; i++)
                {
                    try
                    {
                        int num1 = Integer.parseInt(values2[i]);
                        int num2 = Integer.parseInt(values1[i]);
                        if (num1 != num2)
                        {
                            result = num1 > num2;
                            break;
                        }
                    }
                    catch (Exception ex)
                    {
                        continue;
                    }
                }
            }
            else
                result = true;
        }
        return result;
    }

    /**
     * Decodes decimal character references first, then four named entities. &amp; is replaced last
     * so that text like "&amp;lt;" becomes "&lt;" rather than "<".
     */
    public static String unescapeHtml (String htmlText)
    {
        String text = htmlText;
        // first the characters referred by &#<decimal>;
        while (text.indexOf("&#") >= 0)
        {
            // The loop stops at the first reference it can't convert, such as a hexadecimal one or
            // one without ';', and leaves that and every later numeric reference unchanged:
            // "&#65;&#x41;" becomes "A&#x41;".
            int start = text.indexOf("&#");
            int end = text.indexOf(";", start + 2);
            if (end < 0)
                break;
            try
            {
                char character = (char) Integer.parseInt(text.substring(start + 2, end));
                text = text.substring(0, start) + character + text.substring(end + 1);
            }
            catch (Exception ex)
            {
                break;
            }
        }
        text = text.replace("&quot;", "\"");
        text = text.replace("&lt;", "<");
        text = text.replace("&gt;", ">");
        text = text.replace("&amp;", "&");
        return text;
    }

    /**
     * Replaces punctuation and spaces with _xHHHH_ codes holding the character's hex code, so the
     * text can serve as an XML name: "a b" becomes "a_x0020_b". The codes contain only letters,
     * digits and underscores, so no later step rewrites an earlier replacement.
     */
    public static String escapeXml(String name)
    {
        String temp = name;
        // need to mask all these chars
        temp = temp.replaceAll("&", "_x0026_");
        temp = temp.replaceAll(">", "_x003E_");
        temp = temp.replaceAll("<", "_x003C_");
        temp = temp.replaceAll("\"", "_x0022_");
        temp = temp.replaceAll("'", "_x0027_");

        temp = temp.replaceAll("!", "_x0021_");
        temp = temp.replaceAll("@", "_x0040_");
        temp = temp.replaceAll("#", "_x0023_");
        temp = temp.replaceAll("\\$", "_x0024_");
        temp = temp.replaceAll("%", "_x0025_");

        temp = temp.replaceAll("\\^", "_x005E_");
        temp = temp.replaceAll("\\*", "_x002A_");
        temp = temp.replaceAll("\\(", "_x0028_");
        temp = temp.replaceAll("\\)", "_x0029_");
        temp = temp.replaceAll("\\+", "_x002B_");

        temp = temp.replaceAll("\\|", "_x007C_");
        temp = temp.replaceAll("\\\\", "_x005C_");

        temp = temp.replaceAll("=", "_x003D_");

        temp = temp.replaceAll("`", "_x0060_");
        temp = temp.replaceAll("~", "_x007E_");
        temp = temp.replaceAll("\\{", "_x007B_");
        temp = temp.replaceAll("\\}", "_x007D_");
        temp = temp.replaceAll("\\[", "_x005B_");
        temp = temp.replaceAll("\\]", "_x005D_");
        temp = temp.replaceAll(";", "_x003B_");
        temp = temp.replaceAll("\"", "_x0022_");

        temp = temp.replaceAll(",", "_x002C_");
        temp = temp.replaceAll("/", "_x002F_");
        temp = temp.replaceAll("\\?", "_x003F_");
        temp = temp.replaceAll(" ", "_x0020_");
        // an XML name cannot start with a digit, e.g. "1st" becomes "_x0031_st"
        temp = temp.replaceAll("^([0-9])", "_x003$1_");
        return temp;
    }

    /**
     * Writes content to destination, a path relative to the external storage root, replacing any
     * existing file; write errors are logged and not reported to the caller.
     */
    public static void myCopy (String content, String destination)
    {
        StringReader stringReader = new StringReader(content);
        try
        {
            FileWriter fileWriter = new FileWriter(Environment.getExternalStorageDirectory().getPath() + "/" + destination);
            BufferedWriter out = new BufferedWriter(fileWriter, 8192);
            char[] buffer = new char[8192];
            try
            {
                int count;
                while ((count = stringReader.read(buffer, 0, buffer.length)) != -1)
                    out.write(buffer, 0, count);
            }
            finally
            {
                out.flush();
                out.close();
            }
        }
        catch (IOException ex)
        {
            Log.e("Utils", String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Extracts the faultstring text from a SOAP 1.1 fault envelope in an HTTP 500 response body.
     * Returns an empty string when the body doesn't parse, has no fault, or has more than one
     * faultstring at that path.
     */
    public static String getErrorHttp500 (String text)
    {
        try
        {
            Document doc = XPathParser.loadXmlDoc(text);
            XPathParser xpp = new XPathParser();
            xpp.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
            NodeList nodesID = xpp.selectNodes(doc, "/soap:Envelope/soap:Body/soap:Fault/faultstring");
            if (nodesID.getLength() == 1)
                return nodesID.item(0).getTextContent();
        }
        catch (Exception ex)
        {
        }
        return "";
    }

    /**
     * Builds the user agent as "<short app name> <apk version>/<user id> (<device model>; <getOS
     * label>)".
     */
    public static String getUserAgent (Context context)
    {
        CurrentUser currentUser = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
        return String.format("%s %s/%s (%s; %s)", context.getString(R.string.short_app_name),
                context.getString(R.string.apk_version), currentUser.getId(), android.os.Build.MODEL, Utils.getOS());
    }

    /**
     * Build flag read from a string resource; only the value "1" turns it on, and isEllefenNowApp
     * below follows the same rule.
     */
    public static boolean isShellBuild (Context context)
    {
        return context.getString(R.string.shell_build).equals("1");
    }

    public static boolean isEllefenNowApp (Context context)
    {
        return context.getString(R.string.ellefen_now).equals("1");
    }

    /**
     * Clears the user's cached credentials in the database and every WebView cookie. It then logs
     * out of OneDrive once if any installed form declares a OneDrive submit in its info.xml. With
     * refresh set and a connection present, it asks ManagerForms to fetch credentials again.
     */
    public static void clearCredentialsCache (Context context, CurrentUser currentUser, boolean refresh)
    {
        EllefenDBAdapter dba = new EllefenDBAdapter(context);
        dba.clearCredentialsCache(currentUser.getId());
        CookieManager.getInstance().removeAllCookie();
        // if there is a form with OneDrive submission it has to be logout...
        Hashtable<String, EllefenApplication> apps = dba.getFormsForUser(currentUser.getId());
        for (String key : apps.keySet())
        {
            EllefenApplication app = apps.get(key);
            // Forms whose install flag is "0" are skipped without reading their info.xml.
            if (app.getIsInstalled().equals("0"))
                continue;
            try
            {
                String path =  currentUser.getPath(context) + "/" + app.getName();
                File formXml = new File(path + "/info.xml");
                org.w3c.dom.Document doc = XPathParser.loadXmlDoc(formXml);
                XPathParser xpp = new XPathParser();
                NodeList nodes = xpp.selectNodes(doc, "//Submit/OneDriveSubmit");
                // One logout serves all forms, so the scan stops at the first form with a OneDrive
                // submit; a form whose info.xml can't be read is logged and the scan goes on.
                if (nodes.getLength() > 0)
                {
                    OneDriveManager odm = new OneDriveManager(context);
                    odm.logout();
                    break;
                }
            }
            catch (Exception ex)
            {
                Log.e("clearCredentialsCache", String.valueOf(ex.getMessage()));
            }
        }
        if (refresh && ConnectionMonitor.isConnected(context))
        {
            // The refresh uses the current user held by the application, which need not be the
            // same object as the currentUser argument.
            CurrentUser user = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
            ManagerForms forms = new ManagerForms();
            forms.refreshCredentials (context, user);
        }
    }

    /**
     * Creates the fixed EllefenNowUser with id "1" and empty name and password fields, and loads
     * its settings and info. Only then is it installed as the application's current user, so
     * readers of the current user get the prepared object.
     */
    public static CurrentUser generateEllefenNowUser (Context context)
    {
        CurrentUser user = new CurrentUser("1", "EllefenNowUser", "", "", "");
        user.setPassword("");
        user.retrieveSettings(context);
        user.updateInfo(context, true);
        ((GlobalVariables) context.getApplicationContext()).setCurrentUser(user);
        return user;
    }

    // number of days since 1899-12-30
    public static double getEpochDate (Date date)
    {
        // The constant is the Unix-millisecond time of 1899-12-30 00:00 UTC, so the difference
        // counts milliseconds from that day. Dividing by one day's milliseconds gives fractional
        // days: the Unix epoch gives 25569.0 and noon UTC on that day gives 25569.5.
        double epoch = (double) (date.getTime() - (-2209161600000L));
        return epoch / (double) TimeUnit.DAYS.toMillis(1);
    }

    /**
     * Returns the name of the first Google account the AccountManager lists, or null when there is
     * none.
     */
    public static String getGoogleAccountName (AccountManager accountManager)
    {
        Account[] accounts = accountManager.getAccountsByType("com.google");
        return (accounts.length > 0 ? accounts[0].name : null);
    }

    /**
     * Computes the HmacSHA256 of data with a secret key
     * @param secretKey - secret key
     * @param data - String representation of data
     * @return hex representation of the hash, or null on error
     */
    public static String encryptStringHmacSHA256(String secretKey, String data) {
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            // Key and data are both taken as UTF-8 bytes, and the 32-byte digest is written as 64
            // lowercase hex characters.
            String hash = String.valueOf(Hex.encodeHex(sha256_HMAC.doFinal(data.getBytes("UTF-8"))));
            return hash;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Requests all listed runtime permissions in one call with request code 0; the answer reaches
     * the activity's onRequestPermissionsResult with that code.
     */
    public static void setPermissions(Activity activity)
    {
        int REQUEST_EXTERNAL_STORAGE = 0;
        String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.CAMERA", "android.permission.GET_ACCOUNTS", "android.permission.BLUETOOTH",
                "android.permission.BLUETOOTH_ADMIN", "android.permission.INTERNET",
                "com.android.launcher.permission.INSTALL_SHORTCUT", "android.permission.SEND_SMS",
                "android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_NUMBERS"};

        ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
    }

    /**
     * Saves a representative frame of the video as a PNG at targetImagePath. Returns false on any
     * exception, for example a null frame when none can be extracted. The retriever is released in
     * the finally block whatever happens.
     */
    public static boolean saveVideoFrame (String videoPath, String targetImagePath)
    {
        boolean result = true;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        Bitmap bitmap;
        try  {
            mediaMetadataRetriever.setDataSource(videoPath);
            bitmap = mediaMetadataRetriever.getFrameAtTime();
            FileOutputStream out = new FileOutputStream(targetImagePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception rex) {
                // Ignore failures while cleaning up.
            }
        }
        return result;
    }

    /**
     * Rescales the image at path to 480 pixels wide, keeping the aspect ratio, and writes it over
     * the same path as JPEG at quality 80. A 1920x1080 image gives ratio 0.5625 and becomes
     * 480x270, and narrower images are enlarged to 480. A path that can't be decoded yields a null
     * bitmap, and the ratio line then throws.
     */
    public static void compressImage (String path)
    {
        Bitmap bitmap = BitmapFactory.decodeFile(path);

        int newWidth = 480;
        double ratio = ((double) bitmap.getHeight() / (double) bitmap.getWidth());
        int newHeight = (int) (newWidth * ratio);

        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

        try {
            FileOutputStream out = new FileOutputStream(path);
            boolean res = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            Log.i("Utils", String.format("compressImage: %s, width: %s, height: %s, ratio: %s", res, newWidth, newHeight, ratio));
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a text file line by line and joins the lines with no separator, so a file holding "a",
     * a newline and "b" comes back as "ab". Any failure gives an empty string, and the reader is
     * closed whenever it was opened.
     */
    public static String getContentFile (String fileName)
    {
        BufferedReader is = null;
        try
        {
            is = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)), BUFFER);
            StringBuilder builder = new StringBuilder();
            String aux;
            while ((aux = is.readLine()) != null)
                builder.append(aux);
            return builder.toString();
        }catch (Exception e)
        {
            return "";
        }
        finally
        {
            try { if (is != null) is.close(); } catch (IOException e) { }
        }
    }

}
