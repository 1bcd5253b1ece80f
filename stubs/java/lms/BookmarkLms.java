package lms;

import com.melrolin.v301.ImLmsInterface;
import com.melrolin.v301.ImPlayer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for a learning management system (LMS): keeps the bookmark and the completion that the
 * player reports, in a file (system property lms.store, else ~/.implayer-lms), across runs.
 */
public class BookmarkLms implements ImLmsInterface
{
    private final File store = new File(System.getProperty("lms.store",
        System.getProperty("user.home") + File.separator + ".implayer-lms"));
    private final Properties saved = new Properties();

    public String start(ImPlayer player)
    {
        try(InputStream in = new FileInputStream(store)) {
            saved.load(in);
        } catch(IOException e) {
            // nothing saved yet: play from the beginning
        }
        return saved.getProperty("location");
    }

    public void checkpoint(boolean finished, String location)
    {
        saved.setProperty("location", location);
        saved.setProperty("finished", String.valueOf(finished));
        try(OutputStream out = new FileOutputStream(store)) {
            saved.store(out, "LMS bookmark");
        } catch(IOException e) {
            System.out.println("LMS: cannot keep the bookmark: " + e);
        }
    }

    public void stop()
    {
        System.out.println("LMS: location " + saved.getProperty("location") + ", finished " + saved.getProperty("finished"));
    }
}
