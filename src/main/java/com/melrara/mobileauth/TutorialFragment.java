/*
 * Shows one tutorial page image, chosen by the position argument, and falls back to the first of
 * five images when no argument is given.
 */
package com.melrara.mobileauth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

public class TutorialFragment extends Fragment
{
  public View mView;
  public ImageView mImageView;
  private Map<Integer, Integer> mTutorialImages;
  
  public TutorialFragment()
  {
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    mView = inflater.inflate(R.layout.fragment_screen_slide_page, container, false);

    // Keys 0 to 4 map to the five images. For any other index the map returns null, and unboxing
    // that null throws NullPointerException.
    mTutorialImages = new HashMap<>();
    mTutorialImages.put(0, R.drawable.tutorial_01);
    mTutorialImages.put(1, R.drawable.tutorial_02);
    mTutorialImages.put(2, R.drawable.tutorial_03);
    mTutorialImages.put(3, R.drawable.tutorial_04);
    mTutorialImages.put(4, R.drawable.tutorial_05);

    mImageView = mView.findViewById(R.id.tutorial_image);

    Bundle bundle = getArguments();

    int position = 0;

    if (bundle != null)
    {
      position = bundle.getInt("position", 0);
    }

    setImage(position);

    return mView;
  }

  /**
   * Usable only after onCreateView, which creates both the map and the image view.
   */
  public void setImage(int index)
  {
    mImageView.setImageResource(mTutorialImages.get(index));
  }
}
