/*
 * Binds the views of the fragment_home layout, whose root is a NestedScrollView, to typed final
 * fields. inflate builds the tree from the layout and passes its root to bind, and bind can also
 * wrap a tree inflated elsewhere. bind resolves all 32 required children by id in one fixed order
 * and constructs the binding only after every lookup succeeds. If any lookup fails, it throws a
 * NullPointerException carrying the resource name of the first id it could not find.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.obdavia.jiapu.R;

/**
 * Field values never change after construction, so when the view tree is rebuilt, a fresh binding
 * must come from bind or inflate.
 */
public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Typed as TextView, so bind accepts any TextView subclass, such as a Button, under
   * btn_create_family; a view outside that hierarchy fails the cast in bind.
   */
  @NonNull
  public final TextView btnCreateFamily;

  /**
   * The six card fields, cvNoFamily, homeContent and topBar are all ConstraintLayout, so any of
   * them can sit in another's constructor slot without a compile error.
   */
  @NonNull
  public final ConstraintLayout cardAi;

  @NonNull
  public final ConstraintLayout cardMaster;

  @NonNull
  public final ConstraintLayout cardMuseum;

  @NonNull
  public final ConstraintLayout cardSeek;

  @NonNull
  public final ConstraintLayout cardShortPlay;

  @NonNull
  public final ConstraintLayout cardTools;

  /**
   * cvBanner is a CardView while cvNoFamily is a ConstraintLayout, and bind checks each view
   * against its own declared type.
   */
  @NonNull
  public final CardView cvBanner;

  @NonNull
  public final ConstraintLayout cvNoFamily;

  /**
   * This is the platform android.widget.GridLayout, so the view under gl_functions must be that
   * class or a subclass of it for the cast in bind to pass.
   */
  @NonNull
  public final GridLayout glFunctions;

  @NonNull
  public final ConstraintLayout homeContent;

  @NonNull
  public final ImageView ivBannerDefault;

  @NonNull
  public final ImageView ivBook;

  @NonNull
  public final ImageView ivFeedback;

  /**
   * The six icon views are separate fields, each resolved by its own id; there is no array, so
   * code that handles them together must name each one.
   */
  @NonNull
  public final ImageView ivIcon1;

  @NonNull
  public final ImageView ivIcon2;

  @NonNull
  public final ImageView ivIcon3;

  @NonNull
  public final ImageView ivIcon4;

  @NonNull
  public final ImageView ivIcon5;

  @NonNull
  public final ImageView ivIcon6;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final LinearLayout llBannerDots;

  @NonNull
  public final LinearLayout llFamilyList;

  @NonNull
  public final LinearLayout llMoreTitle;

  @NonNull
  public final LinearLayout llMyFamilyTitle;

  @NonNull
  public final LinearLayout llNotice;

  @NonNull
  public final LinearLayout llSearch;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvAppName;

  @NonNull
  public final TextView tvMoreFamily;

  @NonNull
  public final TextView tvNotice;

  /**
   * Only the reference is held here; the binding sets no adapter and adds no page callbacks.
   */
  @NonNull
  public final ViewPager2 vpBanner;

  /**
   * Private, so every argument comes from bind after its null check, which is what makes the
   * NonNull markings on the fields hold.
   */
  private FragmentHomeBinding(@NonNull NestedScrollView rootView, @NonNull TextView btnCreateFamily,
      @NonNull ConstraintLayout cardAi, @NonNull ConstraintLayout cardMaster,
      @NonNull ConstraintLayout cardMuseum, @NonNull ConstraintLayout cardSeek,
      @NonNull ConstraintLayout cardShortPlay, @NonNull ConstraintLayout cardTools,
      @NonNull CardView cvBanner, @NonNull ConstraintLayout cvNoFamily,
      @NonNull GridLayout glFunctions, @NonNull ConstraintLayout homeContent,
      @NonNull ImageView ivBannerDefault, @NonNull ImageView ivBook, @NonNull ImageView ivFeedback,
      @NonNull ImageView ivIcon1, @NonNull ImageView ivIcon2, @NonNull ImageView ivIcon3,
      @NonNull ImageView ivIcon4, @NonNull ImageView ivIcon5, @NonNull ImageView ivIcon6,
      @NonNull ImageView ivLogo, @NonNull LinearLayout llBannerDots,
      @NonNull LinearLayout llFamilyList, @NonNull LinearLayout llMoreTitle,
      @NonNull LinearLayout llMyFamilyTitle, @NonNull LinearLayout llNotice,
      @NonNull LinearLayout llSearch, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvAppName, @NonNull TextView tvMoreFamily, @NonNull TextView tvNotice,
      @NonNull ViewPager2 vpBanner) {
    this.rootView = rootView;
    this.btnCreateFamily = btnCreateFamily;
    this.cardAi = cardAi;
    this.cardMaster = cardMaster;
    this.cardMuseum = cardMuseum;
    this.cardSeek = cardSeek;
    this.cardShortPlay = cardShortPlay;
    this.cardTools = cardTools;
    this.cvBanner = cvBanner;
    this.cvNoFamily = cvNoFamily;
    this.glFunctions = glFunctions;
    this.homeContent = homeContent;
    this.ivBannerDefault = ivBannerDefault;
    this.ivBook = ivBook;
    this.ivFeedback = ivFeedback;
    this.ivIcon1 = ivIcon1;
    this.ivIcon2 = ivIcon2;
    this.ivIcon3 = ivIcon3;
    this.ivIcon4 = ivIcon4;
    this.ivIcon5 = ivIcon5;
    this.ivIcon6 = ivIcon6;
    this.ivLogo = ivLogo;
    this.llBannerDots = llBannerDots;
    this.llFamilyList = llFamilyList;
    this.llMoreTitle = llMoreTitle;
    this.llMyFamilyTitle = llMyFamilyTitle;
    this.llNotice = llNotice;
    this.llSearch = llSearch;
    this.topBar = topBar;
    this.tvAppName = tvAppName;
    this.tvMoreFamily = tvMoreFamily;
    this.tvNotice = tvNotice;
    this.vpBanner = vpBanner;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // Returns the same NestedScrollView on every call, for example as the view a fragment hands
    // back when it creates its layout.
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and false, the root is neither attached nor given layout params from a
    // parent, so the caller must add it to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent lets the root's layout params come from that parent, while false
    // keeps the root detached until the explicit addView. attachToParent set to true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so its lookups start from the same root whether or not it was
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Only a break skips the return at the end of this block, so the code after the block runs
    // only with id set to a failed lookup.
    missingId: {
      id = R.id.btn_create_family;
      // findChildViewById yields null when no view under rootView carries the id. The cast to the
      // declared type means a view of the wrong class fails with ClassCastException instead.
      TextView btnCreateFamily = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateFamily == null) {
        break missingId;
      }

      id = R.id.card_ai;
      ConstraintLayout cardAi = ViewBindings.findChildViewById(rootView, id);
      if (cardAi == null) {
        break missingId;
      }

      id = R.id.card_master;
      ConstraintLayout cardMaster = ViewBindings.findChildViewById(rootView, id);
      if (cardMaster == null) {
        break missingId;
      }

      id = R.id.card_museum;
      ConstraintLayout cardMuseum = ViewBindings.findChildViewById(rootView, id);
      if (cardMuseum == null) {
        break missingId;
      }

      id = R.id.card_seek;
      ConstraintLayout cardSeek = ViewBindings.findChildViewById(rootView, id);
      if (cardSeek == null) {
        break missingId;
      }

      id = R.id.card_short_play;
      ConstraintLayout cardShortPlay = ViewBindings.findChildViewById(rootView, id);
      if (cardShortPlay == null) {
        break missingId;
      }

      id = R.id.card_tools;
      ConstraintLayout cardTools = ViewBindings.findChildViewById(rootView, id);
      if (cardTools == null) {
        break missingId;
      }

      id = R.id.cv_banner;
      CardView cvBanner = ViewBindings.findChildViewById(rootView, id);
      if (cvBanner == null) {
        break missingId;
      }

      id = R.id.cv_no_family;
      ConstraintLayout cvNoFamily = ViewBindings.findChildViewById(rootView, id);
      if (cvNoFamily == null) {
        break missingId;
      }

      id = R.id.gl_functions;
      GridLayout glFunctions = ViewBindings.findChildViewById(rootView, id);
      if (glFunctions == null) {
        break missingId;
      }

      id = R.id.home_content;
      ConstraintLayout homeContent = ViewBindings.findChildViewById(rootView, id);
      if (homeContent == null) {
        break missingId;
      }

      id = R.id.iv_banner_default;
      ImageView ivBannerDefault = ViewBindings.findChildViewById(rootView, id);
      if (ivBannerDefault == null) {
        break missingId;
      }

      id = R.id.iv_book;
      ImageView ivBook = ViewBindings.findChildViewById(rootView, id);
      if (ivBook == null) {
        break missingId;
      }

      id = R.id.iv_feedback;
      ImageView ivFeedback = ViewBindings.findChildViewById(rootView, id);
      if (ivFeedback == null) {
        break missingId;
      }

      id = R.id.iv_icon1;
      ImageView ivIcon1 = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon1 == null) {
        break missingId;
      }

      id = R.id.iv_icon2;
      ImageView ivIcon2 = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon2 == null) {
        break missingId;
      }

      id = R.id.iv_icon3;
      ImageView ivIcon3 = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon3 == null) {
        break missingId;
      }

      // Worked case: if iv_icon1 to iv_icon3 are found but iv_icon4 is not, the break leaves id at
      // R.id.iv_icon4, and iv_icon5 onwards are never looked up.
      id = R.id.iv_icon4;
      ImageView ivIcon4 = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon4 == null) {
        break missingId;
      }

      id = R.id.iv_icon5;
      ImageView ivIcon5 = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon5 == null) {
        break missingId;
      }

      id = R.id.iv_icon6;
      ImageView ivIcon6 = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon6 == null) {
        break missingId;
      }

      id = R.id.iv_logo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.ll_banner_dots;
      LinearLayout llBannerDots = ViewBindings.findChildViewById(rootView, id);
      if (llBannerDots == null) {
        break missingId;
      }

      id = R.id.ll_family_list;
      LinearLayout llFamilyList = ViewBindings.findChildViewById(rootView, id);
      if (llFamilyList == null) {
        break missingId;
      }

      id = R.id.ll_more_title;
      LinearLayout llMoreTitle = ViewBindings.findChildViewById(rootView, id);
      if (llMoreTitle == null) {
        break missingId;
      }

      id = R.id.ll_my_family_title;
      LinearLayout llMyFamilyTitle = ViewBindings.findChildViewById(rootView, id);
      if (llMyFamilyTitle == null) {
        break missingId;
      }

      id = R.id.ll_notice;
      LinearLayout llNotice = ViewBindings.findChildViewById(rootView, id);
      if (llNotice == null) {
        break missingId;
      }

      id = R.id.ll_search;
      LinearLayout llSearch = ViewBindings.findChildViewById(rootView, id);
      if (llSearch == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_app_name;
      TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tv_more_family;
      TextView tvMoreFamily = ViewBindings.findChildViewById(rootView, id);
      if (tvMoreFamily == null) {
        break missingId;
      }

      id = R.id.tv_notice;
      TextView tvNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvNotice == null) {
        break missingId;
      }

      id = R.id.vp_banner;
      ViewPager2 vpBanner = ViewBindings.findChildViewById(rootView, id);
      if (vpBanner == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a NestedScrollView; any other root throws
      // ClassCastException even after all 32 lookups succeed. Arguments are positional, and ten
      // consecutive parameters, ivBannerDefault through ivLogo, are all ImageView, so a swapped
      // pair would compile and bind the wrong views.
      return new FragmentHomeBinding((NestedScrollView) rootView, btnCreateFamily, cardAi,
          cardMaster, cardMuseum, cardSeek, cardShortPlay, cardTools, cvBanner, cvNoFamily,
          glFunctions, homeContent, ivBannerDefault, ivBook, ivFeedback, ivIcon1, ivIcon2, ivIcon3,
          ivIcon4, ivIcon5, ivIcon6, ivLogo, llBannerDots, llFamilyList, llMoreTitle, llMyFamilyTitle,
          llNotice, llSearch, topBar, tvAppName, tvMoreFamily, tvNotice, vpBanner);
    }
    // Turns the numeric id into its full resource name, ending in a form such as id/iv_icon4, so
    // the message identifies the view by name.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception surfaces at bind time, before any field can be read, so no binding is ever
    // built with a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
