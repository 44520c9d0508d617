/*
 * Lets the user pick, photograph or draw six profile images, preview them, and upload each one
 * separately to the membership server. Each upload slot has an ImageView, a source Uri and a ready
 * flag. The chooser dialogs store the active slot in mUploadType before starting an external
 * activity, and onActivityResult uses that slot to fill in the preview, the Uri and the flag. A
 * slot's submit button runs its submit method only when the flag is set; that method resolves the
 * image to a File, sends it as a multipart PUT and clears the slot's flag and Uri on success.
 * onCreateView must run before setData or any result arrives, because it binds the views they
 * write to.
 */
package com.velrarex.iiee.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velrarex.iiee.R;
import com.velrarex.iiee.activity.Base;
import com.velrarex.iiee.activity.EditProfile;
import com.velrarex.iiee.activity.SignaturePad;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.UserObject;
import com.velrarex.iiee.util.FileUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The host activity must be a Base, because every dialog and loading spinner is shown by casting
 * getActivity() to that type.
 */
public class EditProfileUploadsFragment extends Fragment {

    /**
     * Preview views bound in initializeVariables; each shows either the stored server image from
     * setData or the newly chosen local image.
     */
    private ImageView mImageAvatar;
    private ImageView mImageSignature;
    private ImageView mImageBsee;
    private ImageView mImagePee;
    private ImageView mImageRee;
    private ImageView mImageRme;

    /**
     * Slot chosen in the last dialog. onActivityResult reads it for request codes 1009 and 1010,
     * so it must be set before those activities start, which showGallery and capturePhoto do.
     */
    private EditProfile.Upload mUploadType;
    /**
     * A non-null Uri means the slot's image came from the gallery and is uploaded from its
     * resolved path. Null means the camera or signature pad produced it, and the submit method
     * falls back to a file location from FileUtils.
     */
    private Uri mURIAvatar;
    private Uri mURISignature;
    private Uri mURIDiploma;
    private Uri mURIPee;
    private Uri mURIRee;
    private Uri mURIRme;
    /**
     * Decoded drawing from the signature pad; submitSignature checks it after mURISignature to
     * choose which file to send.
     */
    private Bitmap mBitmapSignature;

    /**
     * Set once a new local image is in the preview and cleared only after a successful upload. The
     * submit buttons refuse to upload while a flag is false; a failed upload leaves it true, so
     * the user can retry.
     */
    private boolean isAvatarUploaded = false;
    private boolean isSignatureUploaded = false;
    private boolean isDiplomaUploaded = false;
    private boolean isPeeUploaded = false;
    private boolean isReeUploaded = false;
    private boolean isRmeUploaded = false;


    /**
     * Inflates the layout, binds the previews, and wires one chooser button and one submit button
     * for each of the six slots.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_editprofile_uploads, container, false);

        // Must run before the listeners and before setData, because they all write to the
        // ImageView fields it fills.
        initializeVariables(view);

        //region IMAGE BUTTONS
        view.findViewById(R.id.btn_avatar_upload).setOnClickListener(v -> {
            // The position of each label matters: onClick maps index 0 to the gallery and index 1
            // to the camera.
            ArrayAdapter adapter = new ArrayAdapter<String>(v.getContext(), R.layout.item_spinner, R.id.text_title, new String[]{"Choose from Gallery", "Capture Photo"});
            new AlertDialog.Builder(v.getContext())
                    .setTitle("Upload photo")
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Any other index matches no case, so nothing is started.
                            switch (which){
                                case 0:
                                    showGallery(EditProfile.Upload.AVATAR);
                                    break;
                                case 1:
                                    capturePhoto(EditProfile.Upload.AVATAR);
                                    break;
                            }
                        }
                    })
                    .create().show();
        });
        view.findViewById(R.id.btn_signature_upload).setOnClickListener(v -> {
            // The signature chooser adds a third entry, index 2, which opens the drawing activity
            // instead of a media picker.
            ArrayAdapter adapter = new ArrayAdapter<String>(v.getContext(), R.layout.item_spinner, R.id.text_title, new String[]{"Choose from Gallery", "Capture Photo", "Signature Pad"});
            new AlertDialog.Builder(v.getContext())
                    .setTitle("Upload photo")
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case 0:
                                    showGallery(EditProfile.Upload.SIGNATURE);
                                    break;
                                case 1:
                                    capturePhoto(EditProfile.Upload.SIGNATURE);
                                    break;
                                case 2:
                                    // Started with request code 1011. Its result carries the
                                    // drawing's file name and is handled in onActivityResult;
                                    // mUploadType is not changed here.
                                    Intent intent = new Intent(getContext(), SignaturePad.class);
                                    startActivityForResult(intent, 1011);
                                    break;
                            }
                        }
                    })
                    .create().show();
        });
        // The DIPLOMA slot's preview is mImageBsee and its upload part is named bsee; all three
        // names refer to the same slot.
        view.findViewById(R.id.btn_diploma_upload).setOnClickListener(v -> {
            ArrayAdapter adapter = new ArrayAdapter<String>(v.getContext(), R.layout.item_spinner, R.id.text_title, new String[]{"Choose from Gallery", "Capture Photo"});
            new AlertDialog.Builder(v.getContext())
                    .setTitle("Upload photo")
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case 0:
                                    showGallery(EditProfile.Upload.DIPLOMA);
                                    break;
                                case 1:
                                    capturePhoto(EditProfile.Upload.DIPLOMA);
                                    break;
                            }
                        }
                    })
                    .create().show();
        });
        // The remaining choosers differ only in the slot they pass on, and none of them offers the
        // signature pad.
        view.findViewById(R.id.btn_pee_upload).setOnClickListener(v -> {
            ArrayAdapter adapter = new ArrayAdapter<String>(v.getContext(), R.layout.item_spinner, R.id.text_title, new String[]{"Choose from Gallery", "Capture Photo"});
            new AlertDialog.Builder(v.getContext())
                    .setTitle("Upload photo")
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case 0:
                                    showGallery(EditProfile.Upload.PEE);
                                    break;
                                case 1:
                                    capturePhoto(EditProfile.Upload.PEE);
                                    break;
                            }
                        }
                    })
                    .create().show();
        });
        view.findViewById(R.id.btn_ree_upload).setOnClickListener(v -> {
            ArrayAdapter adapter = new ArrayAdapter<String>(v.getContext(), R.layout.item_spinner, R.id.text_title, new String[]{"Choose from Gallery", "Capture Photo"});
            new AlertDialog.Builder(v.getContext())
                    .setTitle("Upload photo")
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case 0:
                                    showGallery(EditProfile.Upload.REE);
                                    break;
                                case 1:
                                    capturePhoto(EditProfile.Upload.REE);
                                    break;
                            }
                        }
                    })
                    .create().show();
        });
        view.findViewById(R.id.btn_rme_upload).setOnClickListener(v -> {
            ArrayAdapter adapter = new ArrayAdapter<String>(v.getContext(), R.layout.item_spinner, R.id.text_title, new String[]{"Choose from Gallery", "Capture Photo"});
            new AlertDialog.Builder(v.getContext())
                    .setTitle("Upload photo")
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case 0:
                                    showGallery(EditProfile.Upload.RME);
                                    break;
                                case 1:
                                    capturePhoto(EditProfile.Upload.RME);
                                    break;
                            }
                        }
                    })
                    .create().show();
        });
        //endregion

        //region SUBMIT BUTTONS
        view.findViewById(R.id.btn_avatar_submit).setOnClickListener(v -> {
            // Without a newly chosen image there is nothing to send, so the user is asked to pick
            // one rather than the stored copy being sent again.
            if (isAvatarUploaded)
                submitAvatar();
            else
                ((Base) getActivity()).showDialog("Ooops!","Please upload an image first");
        });
        view.findViewById(R.id.btn_signature_submit).setOnClickListener(v -> {
            if (isSignatureUploaded)
                submitSignature();
            else
                ((Base) getActivity()).showDialog("Ooops!","Please upload an image first");
        });
        view.findViewById(R.id.btn_diploma_submit).setOnClickListener(v -> {
            if (isDiplomaUploaded)
                submitDiploma();
            else
                ((Base) getActivity()).showDialog("Ooops!","Please upload an image first");
        });
        view.findViewById(R.id.btn_pee_submit).setOnClickListener(v -> {
            if (isPeeUploaded)
                submitPee();
            else
                ((Base) getActivity()).showDialog("Ooops!","Please upload an image first");
        });
        view.findViewById(R.id.btn_ree_submit).setOnClickListener(v -> {
            if (isReeUploaded)
                submitRee();
            else
                ((Base) getActivity()).showDialog("Ooops!","Please upload an image first");
        });
        view.findViewById(R.id.btn_rme_submit).setOnClickListener(v -> {
            if (isRmeUploaded)
                submitRme();
            else
                ((Base) getActivity()).showDialog("Ooops!","Please upload an image first");
        });
        //endregion

        return view;
    }

    /**
     * Fills the previews from the saved user record. It dereferences the ImageView fields, so it
     * only works after onCreateView has run, and each getter must return a non-null string for
     * isEmpty to be called.
     */
    public void setData() {
        UserObject user = UserHelper.with(getContext()).getUser();

        // An empty stored URL is turned into null, so Picasso shows the placeholder instead of
        // trying to load an empty path.
        Picasso.get()
                .load(user.getAvatar().isEmpty() ? null : user.getAvatar())
                .placeholder(R.mipmap.image_profile_placeholder)
                .into(mImageAvatar);
        Picasso.get()
                .load(user.getSignature().isEmpty() ? null : user.getSignature())
                .placeholder(R.mipmap.placeholder_uploads)
                .into(mImageSignature);
        Picasso.get()
                .load(user.getBsee().isEmpty() ? null : user.getBsee())
                .placeholder(R.mipmap.placeholder_uploads)
                .into(mImageBsee);
        Picasso.get()
                .load(user.getPee().isEmpty() ? null : user.getPee())
                .placeholder(R.mipmap.placeholder_uploads)
                .into(mImagePee);
        Picasso.get()
                .load(user.getRee().isEmpty() ? null : user.getRee())
                .placeholder(R.mipmap.placeholder_uploads)
                .into(mImageRee);
        Picasso.get()
                .load(user.getRme().isEmpty() ? null : user.getRme())
                .placeholder(R.mipmap.placeholder_uploads)
                .into(mImageRme);
    }


    /**
     * Routes a finished picker, camera or signature pad back to the slot that launched it. The
     * request code tells where the image is, and mUploadType (or, for 1011, the signature slot)
     * tells which slot to fill.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed activity leaves the slot's preview, Uri and flag as they were, so
        // an earlier choice can still be submitted.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode){
            // The picker returns a content Uri in data. It is shown directly in the preview and
            // kept so the submit method can resolve it to a real file path.
            case 1009: // Get from Gallery
                // The slot stored by showGallery decides which Uri, preview and flag receive the
                // picked image.
                switch (mUploadType) {
                    case AVATAR:
                        mURIAvatar = data.getData();
                        mImageAvatar.setImageURI(mURIAvatar);
                        isAvatarUploaded = true;
                        break;
                    case SIGNATURE:
                        mURISignature = data.getData();
                        mImageSignature.setImageURI(mURISignature);
                        isSignatureUploaded = true;
                        break;
                    // Diploma images are previewed in mImageBsee.
                    case DIPLOMA:
                        mURIDiploma = data.getData();
                        mImageBsee.setImageURI(mURIDiploma);
                        isDiplomaUploaded = true;
                        break;
                    case PEE:
                        mURIPee = data.getData();
                        mImagePee.setImageURI(mURIPee);
                        isPeeUploaded = true;
                        break;
                    case REE:
                        mURIRee = data.getData();
                        mImageRee.setImageURI(mURIRee);
                        isReeUploaded = true;
                        break;
                    case RME:
                        mURIRme = data.getData();
                        mImageRme.setImageURI(mURIRme);
                        isRmeUploaded = true;
                        break;
                }
                break;
            // The camera wrote its output to the Uri passed in capturePhoto. Calling
            // FileUtils.getImageUri again for the same slot rebuilds that Uri, so the photo can be
            // read back without storing it.
            case 1010: // Get from Camera
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), FileUtils.getImageUri(getContext(), mUploadType));
                    switch (mUploadType) {
                        case AVATAR:
                            // Clearing the gallery Uri makes the submit method send the camera
                            // file instead of an older gallery pick for this slot.
                            mURIAvatar = null;
                            mImageAvatar.setImageBitmap(bitmap);
                            isAvatarUploaded = true;
                            break;
                        case SIGNATURE:
                            mURISignature = null;
                            mImageSignature.setImageBitmap(bitmap);
                            isSignatureUploaded = true;
                            break;
                        case DIPLOMA:
                            mURIDiploma = null;
                            mImageBsee.setImageBitmap(bitmap);
                            isDiplomaUploaded = true;
                            break;
                        case PEE:
                            mURIPee = null;
                            mImagePee.setImageBitmap(bitmap);
                            isPeeUploaded = true;
                            break;
                        case REE:
                            mURIRee = null;
                            mImageRee.setImageBitmap(bitmap);
                            isReeUploaded = true;
                            break;
                        case RME:
                            mURIRme = null;
                            mImageRme.setImageBitmap(bitmap);
                            isRmeUploaded = true;
                            break;
                    }
                } catch (FileNotFoundException e) {
                    // A missing or unreadable camera file leaves the slot unchanged and shows an
                    // error dialog; both catch blocks behave the same way.
                    e.printStackTrace();
                    ((Base) getActivity()).showDialog("Ooops!","An error occurred. Please try again");
                } catch (IOException e) {
                    e.printStackTrace();
                    ((Base) getActivity()).showDialog("Ooops!","An error occurred. Please try again");
                }
                break;
            // The signature pad result ignores mUploadType and always fills the signature slot.
            case 1011: // Signature pad
                // The extra is treated as a file name inside the app's private storage, since it
                // is opened with openFileInput.
                String path = data.getStringExtra("signature");
                try {
                    FileInputStream fis = getContext().openFileInput(path);
                    mBitmapSignature = BitmapFactory.decodeStream(fis);
                    fis.close();
                }
                catch (Exception e) {
                    // On any read or decode failure, the break exits the switch before the
                    // signature Uri, preview or flag is touched, so the previous state remains.
                    e.printStackTrace();
                    ((Base) getActivity()).showDialog("Ooops!","An error occurred. Please try again");
                    break;
                }
                // A null Uri steers submitSignature past the gallery branch to the bitmap branch,
                // which uploads the file at the signature slot's getImageUri path.
                mURISignature = null;
                // The decoded bitmap is also written out through FileUtils before it is shown in
                // the preview.
                FileUtils.saveSignatureToSDCard(getContext(), mBitmapSignature);
                mImageSignature.setImageBitmap(mBitmapSignature);
                isSignatureUploaded = true;
                break;
        }


    }

    /**
     * Records the slot first, then opens the system image picker over external media with request
     * code 1009.
     */
    private void showGallery(EditProfile.Upload uploadType) {
        mUploadType = uploadType;
        startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1009);
    }

    /**
     * The output Uri given to the camera depends only on the context and the slot. This lets
     * onActivityResult and the submit methods rebuild the same location later; the request code is
     * 1010.
     */
    private void capturePhoto(EditProfile.Upload uploadType) {
        mUploadType = uploadType;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getImageUri(getContext(), uploadType));
        startActivityForResult(intent, 1010);
    }

    /**
     * Binds the six preview views once per inflated layout; the views are found by id in the
     * fragment's own layout.
     */
    private void initializeVariables(View view) {
        mImageAvatar = view.findViewById(R.id.image_avatar);
        mImageSignature = view.findViewById(R.id.image_signature);
        mImageBsee = view.findViewById(R.id.image_bsee);
        mImagePee = view.findViewById(R.id.image_pee);
        mImageRee = view.findViewById(R.id.image_ree);
        mImageRme = view.findViewById(R.id.image_rme);
    }

    /**
     * Sends the avatar as the multipart part "avatar" to the attachments endpoint. The loading
     * dialog shown first is dismissed in the callback on both success and failure.
     */
    private void submitAvatar() {

        ((Base) getActivity()).showLoadingDialog();
        File file = null;

        // Example: a gallery pick stores a content Uri, which getRealPathFromUri turns into a
        // filesystem path. After a camera capture the Uri is null, so the path of getImageUri for
        // AVATAR, where the camera saved the photo, is used instead.
        if (mURIAvatar != null) {
            file = new File(FileUtils.getRealPathFromUri(getContext(), mURIAvatar));
        }
        else {
            file = new File(FileUtils.getImageUri(getContext(), EditProfile.Upload.AVATAR).getPath());
        }

        // The host comes from APIHelper's membership URL and the bearer token from UserHelper.
        // Every file is declared as image/png, whatever its source.
        Ion.with(getContext())
                .load("PUT", "https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/attachments")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .setMultipartFile("avatar", "image/png", file)
                .asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // The callback can arrive after the fragment has left its activity. Returning here
                // avoids casting a null activity, and in that case this code does not dismiss the
                // loading dialog.
                if (getActivity() == null) return;
                ((Base) getActivity()).dismissDialog();
                if (e == null) {
                    // Success clears only the flag and the Uri. The preview keeps the sent image,
                    // and another submit is refused until a new image is chosen.
                    isAvatarUploaded = false;
                    mURIAvatar = null;
                    ((Base) getActivity()).showDialog("Success!","Sucessfully Uploaded");
                }
                else {
                    ((Base) getActivity()).showDialog("Ooops!","An error occurred. Please try again");
                }
            }
        });
    }

    /**
     * Same request as submitAvatar, using the part "signature", but with a three-way choice of
     * source file.
     */
    private void submitSignature() {

        ((Base) getActivity()).showLoadingDialog();
        File file = null;

        // Checks run in this order: a gallery Uri wins; then a held pad drawing, which sends the
        // file at the signature slot's getImageUri path; otherwise the file returned by
        // FileUtils.getSignature. Example: after a camera capture mURISignature is null, and
        // unless a pad drawing is still held, mBitmapSignature is null too, so the third branch is
        // taken.
        if (mURISignature != null) {
            file = new File(FileUtils.getRealPathFromUri(getContext(), mURISignature));
        }
        else if (mBitmapSignature != null){
            file = new File(FileUtils.getImageUri(getContext(), EditProfile.Upload.SIGNATURE).getPath());
        }
        else {
            file = FileUtils.getSignature(getContext());
        }

        Ion.with(getContext())
                .load("PUT", "https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/attachments")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .setMultipartFile("signature", "image/png", file)
                .asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Same detached-fragment guard as in submitAvatar; the dialog and fields are only
                // touched while an activity is attached.
                if (getActivity() == null) return;
                ((Base) getActivity()).dismissDialog();
                if (e == null) {
                    // The drawing is dropped along with the Uri, so the next signature submit
                    // needs a new choice and starts again from the first branch.
                    isSignatureUploaded = false;
                    mURISignature = null;
                    mBitmapSignature = null;
                    ((Base) getActivity()).showDialog("Success!","Sucessfully Uploaded");
                }
                else {
                    ((Base) getActivity()).showDialog("Ooops!","An error occurred. Please try again");
                }
            }
        });
    }

    /**
     * Uploads the DIPLOMA slot under the part name "bsee". It otherwise follows submitAvatar step
     * for step, with the same fallback to the slot's camera file.
     */
    private void submitDiploma() {

        ((Base) getActivity()).showLoadingDialog();
        File file = null;

        // A gallery Uri is resolved to its real path; after a camera capture the DIPLOMA slot's
        // getImageUri path is used.
        if (mURIDiploma != null) {
            file = new File(FileUtils.getRealPathFromUri(getContext(), mURIDiploma));
        }
        else {
            file = new File(FileUtils.getImageUri(getContext(), EditProfile.Upload.DIPLOMA).getPath());
        }

        Ion.with(getContext())
                .load("PUT", "https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/attachments")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .setMultipartFile("bsee", "image/png", file)
                .asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (getActivity() == null) return;
                ((Base) getActivity()).dismissDialog();
                if (e == null) {
                    isDiplomaUploaded = false;
                    mURIDiploma = null;
                    ((Base) getActivity()).showDialog("Success!","Sucessfully Uploaded");
                }
                else {
                    ((Base) getActivity()).showDialog("Ooops!","An error occurred. Please try again");
                }
            }
        });
    }

    /**
     * Uploads the PEE slot as part "pee", using the gallery path when mURIPee is set and the
     * slot's camera file otherwise.
     */
    private void submitPee() {

        ((Base) getActivity()).showLoadingDialog();
        File file = null;

        if (mURIPee != null) {
            file = new File(FileUtils.getRealPathFromUri(getContext(), mURIPee));
        }
        else {
            file = new File(FileUtils.getImageUri(getContext(), EditProfile.Upload.PEE).getPath());
        }

        Ion.with(getContext())
                .load("PUT", "https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/attachments")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .setMultipartFile("pee", "image/png", file)
                .asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (getActivity() == null) return;
                ((Base) getActivity()).dismissDialog();
                if (e == null) {
                    isPeeUploaded = false;
                    mURIPee = null;
                    ((Base) getActivity()).showDialog("Success!","Sucessfully Uploaded");
                }
                else {
                    ((Base) getActivity()).showDialog("Ooops!","An error occurred. Please try again");
                }
            }
        });
    }

    /**
     * Uploads the REE slot as part "ree", choosing the file the same way as the other
     * single-source slots.
     */
    private void submitRee() {

        ((Base) getActivity()).showLoadingDialog();
        File file = null;

        if (mURIRee != null) {
            file = new File(FileUtils.getRealPathFromUri(getContext(), mURIRee));
        }
        else {
            file = new File(FileUtils.getImageUri(getContext(), EditProfile.Upload.REE).getPath());
        }

        Ion.with(getContext())
                .load("PUT", "https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/attachments")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .setMultipartFile("ree", "image/png", file)
                .asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (getActivity() == null) return;
                ((Base) getActivity()).dismissDialog();
                if (e == null) {
                    isReeUploaded = false;
                    mURIRee = null;
                    ((Base) getActivity()).showDialog("Success!","Sucessfully Uploaded");
                }
                else {
                    ((Base) getActivity()).showDialog("Ooops!","An error occurred. Please try again");
                }
            }
        });
    }

    /**
     * Uploads the RME slot as part "rme". As in the other submit methods, only a successful
     * response clears isRmeUploaded and mURIRme, so a failure can be retried with the same image.
     */
    private void submitRme() {

        ((Base) getActivity()).showLoadingDialog();
        File file = null;

        if (mURIRme != null) {
            file = new File(FileUtils.getRealPathFromUri(getContext(), mURIRme));
        }
        else {
            file = new File(FileUtils.getImageUri(getContext(), EditProfile.Upload.RME).getPath());
        }

        Ion.with(getContext())
                .load("PUT", "https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/attachments")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .setMultipartFile("rme", "image/png", file)
                .asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (getActivity() == null) return;
                ((Base) getActivity()).dismissDialog();
                if (e == null) {
                    isRmeUploaded = false;
                    mURIRme = null;
                    ((Base) getActivity()).showDialog("Success!","Sucessfully Uploaded");
                }
                else {
                    ((Base) getActivity()).showDialog("Ooops!","An error occurred. Please try again");
                }
            }
        });
    }
}
