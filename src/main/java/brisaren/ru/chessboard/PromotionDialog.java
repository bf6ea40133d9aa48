/*
 * Dialog fragment that shows queen, rook, bishop and knight images in a row and reports the one
 * clicked. Bitmaps and a maximum image size arrive in the arguments bundle and are read in
 * onCreate. onAttach supplies the Activity used as context for the views built in onCreateView. A
 * click passes a piece to the listener, if one is set, and dismisses the dialog.
 */
package brisaren.ru.chessboard;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import brisaren.ru.chessboard.ChessBoard.PromotionPiece;

public class PromotionDialog extends android.support.v4.app.DialogFragment
  implements View.OnClickListener
{
  /**
   * Receives the chosen promotion piece once per click, before the dialog closes.
   */
  public static interface PromotionListener {
    void onPieceSelected(PromotionPiece pp);
  };

  private Bitmap queenBitmap;
  private Bitmap rookBitmap;
  private Bitmap bishopBitmap;
  private Bitmap knightBitmap;

  private ImageView queenView;
  private ImageView rookView;
  private ImageView bishopView;
  private ImageView knightView;

  /**
   * Maximum width and height in pixels for each piece image, read from the "imagesize" argument.
   */
  private int imageSize;
  private PromotionListener listener;

  Activity activity;

  private ImageView createPieceView(Bitmap bmp) {
    // The attached activity is the context for the new view, and each view routes its clicks to
    // onClick.
    ImageView iv = new ImageView(activity);
    iv.setImageBitmap(bmp);
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    iv.setLayoutParams(lp);
    iv.setAdjustViewBounds(true);
    // With adjustViewBounds on, the max width and height below cap each image at imageSize.
    iv.setScaleType(ImageView.ScaleType.FIT_XY);
    iv.setMaxHeight(imageSize);
    iv.setMaxWidth(imageSize);
    iv.setOnClickListener(this);
    return iv;
  }

  @Override
public void onDetach() {
    super.onDetach();
    // Clearing the listener means setListener must be called again after the fragment reattaches,
    // since setRetainInstance keeps this instance alive.
    activity = null;
    listener = null;
  }

  @Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    // The arguments must already hold these keys. A missing imagesize reads as 0, and a missing
    // bitmap comes back null.
    imageSize = args.getInt("imagesize");
    queenBitmap = args.getParcelable("queen");
    rookBitmap = args.getParcelable("rook");
    bishopBitmap = args.getParcelable("bishop");
    knightBitmap = args.getParcelable("knight");
    
    
   setRetainInstance(true);
  }

  @Override
public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dlg = super.onCreateDialog(savedInstanceState);
    // Removes the title bar, and the feature has to be requested before the dialog gets its
    // content.
    dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return dlg;
  }

  @Override
  public void onClick(View v) {
    // Queen is the default, so any clicked view other than the rook, bishop or knight image
    // reports a queen.
    PromotionPiece pp = PromotionPiece.QUEEN;
    if (v == rookView)
      pp = PromotionPiece.ROOK;
    else if (v == bishopView)
      pp = PromotionPiece.BISHOP;
    else if (v == knightView)
      pp = PromotionPiece.KNIGHT;

    if (listener != null)
      listener.onPieceSelected(pp);

    dismiss();
  }

  public void setListener(PromotionListener l) {
    listener = l;
  }

  @Override
public View onCreateView(LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState)
  {
    queenView = createPieceView(queenBitmap);
    rookView = createPieceView(rookBitmap);
    bishopView = createPieceView(bishopBitmap);
    knightView = createPieceView(knightBitmap);

    LinearLayout ll = new LinearLayout(activity);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    ll.setLayoutParams(lp);

    ll.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
    ll.addView(queenView);
    ll.addView(rookView);
    ll.addView(bishopView);
    ll.addView(knightView);

    return ll;
  }

  @Override
public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
  }

};
// class PromotionDialog
