/*
 * Starts NewsArticle directly with an intent carrying an article id and an image URL on the test
 * server. It checks that article 1's text appears, that two files are listed, and that each file
 * button starts an ACTION_VIEW intent for that file's URL. With the website service down, article
 * 2 must show the error dialog and list no files.
 */
package com.velrarex.iiee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrarex.iiee.activity.NewsArticle;

import org.junit.Test;

public class NewsArticleTest extends Harness {

    @Test
    public void articleShowsContentAndEachFileOpensItsUrl() {
        NewsArticle article = open(1);
        TextView content = article.findViewById(R.id.text_content);
        waitFor(() -> content.length() > 0);
        // Runs of whitespace are collapsed and the ends trimmed, so the check ignores how the
        // content is broken into lines and paragraphs.
        assertEquals("Convention registration is open Members may now register for the Annual National Convention."
                        + " Early registrants get the discounted rate. Bring your membership card to the registration desk."
                        + " Technical sessions Exhibits Fellowship night",
                content.getText().toString().replaceAll("\\s+", " ").trim());

        ViewGroup files = article.findViewById(R.id.container_files);
        assertEquals(2, files.getChildCount());
        String[] names = {"convention-program.txt", "registration-guide.txt"};
        // File rows follow the server's order; each button must open /files/<name> on the test
        // server.
        for (int i = 0; i < 2; i++) {
            assertEquals(names[i], ((TextView) files.getChildAt(i).findViewById(R.id.text_filename)).getText().toString());
            files.getChildAt(i).findViewById(R.id.btn_file).performClick();
            Intent open = shadowOf(article).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("http://localhost:" + server.port() + "/files/" + names[i], open.getDataString());
        }
    }

    @Test
    public void serverErrorShowsTheErrorDialog() {
        server.setDown("website", true);
        NewsArticle article = open(2);
        // dialogText is null while no dialog shows, and the "Please wait" dialog comes first, so
        // the test waits until a different text appears.
        waitFor(() -> dialogText() != null && !dialogText().equals("Please wait"));
        // Only the fixed first line of the error message is checked, and the actual text is passed
        // as the failure message so a mismatch shows it.
        assertTrue(dialogText(), dialogText().startsWith("An error occurred. Please try again\n"));
        assertEquals(0, ((ViewGroup) article.findViewById(R.id.container_files)).getChildCount());
    }

    private static NewsArticle open(int id) {
        // The activity reads the article id from "id" and the header image location from
        // "imageUrl".
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), NewsArticle.class);
        intent.putExtra("id", id);
        intent.putExtra("imageUrl", "http://localhost:" + server.port() + "/img/headline/" + id + ".png");
        return start(NewsArticle.class, intent);
    }
}
