/*
 * Shows one news article. The header image comes from a URL in the launching intent and is loaded
 * with Picasso. The body is fetched by id and rendered as HTML, with one row for each attached
 * file that opens the file's URL. The flow runs from initializeVariables through getNewsArticle to
 * setData, which builds each file row with getFileView. The header image carries a shared-element
 * transition name, and Back finishes through that transition where the platform supports it.
 */
package com.velrarex.iiee.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.velrarex.iiee.R;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.HTMLTagHelper;
import com.velrarex.iiee.model.NewsFileObject;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsArticle extends Base {

    /**
     * Shared-element transition names. This class applies only the image name itself.
     */
    public static final String NEWS_VIEW_HEADER_IMAGE    = "newsArticle:header:image";
    public static final String NEWS_VIEW_HEADER_TITLE    = "newsArticle:header:title";
    public static final String NEWS_VIEW_HEADER_CATEGORY = "newsArticle:header:category";

    private TextView     mTextContent;
    private ImageView    mImage;
    private LinearLayout mContainerFiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_news_article);

        initializeVariables();

        findViewById(R.id.btn_back).setOnClickListener(v -> {
            // On API 21 and up, finishAfterTransition plays the shared-element transition in
            // reverse before closing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }
        });
    }

    private void initializeVariables() {
        TextView mTextTitle = (TextView) findViewById(R.id.text_title);
        mTextTitle.setText("News & Updates");

        mImage          = findViewById(R.id.image);
        mTextContent    = findViewById(R.id.text_content);
        mContainerFiles = findViewById(R.id.container_files);

        // A shared-element transition is matched on this name, so it must equal the name given to
        // the image on the launching screen for the header to animate.
        ViewCompat.setTransitionName(mImage, NEWS_VIEW_HEADER_IMAGE);

        // A missing "id" extra gives -1, which is still requested. The header image loads
        // separately from the article request.
        final int newsId        = getIntent().getIntExtra("id", -1);
        final String newsImageUrl = getIntent().getStringExtra("imageUrl");
        Picasso.get().load(newsImageUrl).into(mImage);
        getNewsArticle(newsId);
    }

    /**
     * Expects a JSON array in which each element gives both a piece of content and one file entry,
     * so every element adds a file row. A missing key in any element aborts the whole parse, and
     * the user sees an error dialog with the exception text.
     */
    private void getNewsArticle(int id) {
        showLoadingDialog();
        Ion.with(this).load("http://" + APIHelper.with(this).getWebsiteUrl() + "/api/web/headlinecontent/get/" + id)
                .asString()
                .setCallback((e, result) -> {
                    dismissDialog();
                    if(e == null) {
                        Log.d("Debug", result);
                        try {
                            JSONArray array = new JSONArray(result);
                            List<String> contents = new ArrayList<>();
                            List<NewsFileObject> files = new ArrayList<>();
                            for(int i = 0; i < array.length(); i++) {
                                JSONObject news = array.getJSONObject(i);
                                contents.add(news.getString("content"));
                                NewsFileObject fObject = new NewsFileObject();
                                fObject.setId(news.getString("id"));
                                fObject.setFileName(news.getString("fileName"));
                                fObject.setFileUrl(news.getString("fileUrl"));
                                files.add(fObject);
                            }
                            setData(contents, files);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            showDialog("Ooops!", "An error occurred. Please try again\n" + e1.toString());
                        }
                    } else {
                        showDialog("Ooops!", "An error occurred. Please try again\n" + e.toString());
                    }
                });
    }

    /**
     * Joins the pieces with newlines before HTML parsing. HTML treats newlines as spaces, so
     * visible breaks come from the markup: ["<p>a</p>", "<p>b</p>"] becomes
     * "<p>a</p>\n<p>b</p>\n". HTMLTagHelper handles tags the platform parser does not, and the
     * older overload is used before API 24, where the mode flag is unavailable.
     */
    private void setData(List<String> contents, List<NewsFileObject> files) {
        String content = "";

        for(String c : contents) {
            content += (c + "\n");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            mTextContent.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY, null, new HTMLTagHelper()));
        } else {
            mTextContent.setText(Html.fromHtml(content, null, new HTMLTagHelper()));
        }

        // Rows are appended in response order after the text is set.
        for(NewsFileObject file : files) {
            mContainerFiles.addView(getFileView(file));
        }
    }

    private View getFileView(NewsFileObject file) {
        // Inflated with no parent, so layout parameters on the row's root element are not applied
        // when it is added to the container.
        View fileView = LayoutInflater.from(this).inflate(R.layout.item_news_file, null);
        TextView textFileName = fileView.findViewById(R.id.text_filename);
        textFileName.setText(file.getFileName());
        fileView.findViewById(R.id.btn_file).setOnClickListener(v -> {
            // An ACTION_VIEW intent on the file URL lets whichever installed app handles that URL
            // open the file.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(file.getFileUrl()));
            startActivity(i);
        });
        return fileView;
    }
}
