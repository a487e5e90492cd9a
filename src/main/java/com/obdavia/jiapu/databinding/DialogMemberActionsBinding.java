/*
 * Keeps typed references to the views of the member actions layout, so callers do not repeat id
 * lookups. Both inflate overloads build the layout and pass its root to bind. bind looks up every
 * required child view by id and only then calls the private constructor, so a returned instance
 * never has an unset field. If any view is absent, bind throws instead of returning a partial
 * binding. The views belong to the inflated tree, and this object only holds references to them.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

/**
 * 成员操作弹窗的绑定类
 * 
 * 实现ViewBinding接口，提供对dialog_member_actions.xml布局的类型安全访问。
 * 用于显示成员信息和操作选项，包括：
 * - 成员基本信息展示（头像、姓名、性别、编码等）
 * - 各种关系添加操作按钮（父亲、子女、兄弟姐妹、配偶等）
 * - 管理功能按钮（编辑信息、删除、实名认证、兄弟排序等）
 */
public final class DialogMemberActionsBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, as the ViewBinding interface requires. It is
   * the same object bind received, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * 添加女儿按钮
   */
  @NonNull
  public final TextView btnAddDaughter;

  /**
   * 添加哥哥按钮
   */
  @NonNull
  public final TextView btnAddElderBrother;

  /**
   * 添加姐姐按钮
   */
  @NonNull
  public final TextView btnAddElderSister;

  /**
   * 添加父亲按钮
   */
  @NonNull
  public final TextView btnAddFather;

  /**
   * 添加儿子按钮
   */
  @NonNull
  public final TextView btnAddSon;

  /**
   * 添加配偶按钮
   */
  @NonNull
  public final TextView btnAddSpouse;

  /**
   * 添加弟弟按钮
   */
  @NonNull
  public final TextView btnAddYoungerBrother;

  /**
   * 添加妹妹按钮
   */
  @NonNull
  public final TextView btnAddYoungerSister;

  /**
   * 删除按钮
   */
  @NonNull
  public final TextView btnDelete;

  /**
   * 编辑信息按钮
   */
  @NonNull
  public final TextView btnEditInfo;

  /**
   * 兄弟排序按钮
   */
  @NonNull
  public final TextView btnSortSiblings;

  /**
   * 实名认证按钮
   */
  @NonNull
  public final TextView btnVerify;

  /**
   * 成员头像显示控件
   */
  @NonNull
  public final ImageView ivAvatar;

  /**
   * 操作按钮容器
   */
  @NonNull
  public final LinearLayout llActions;

  /**
   * 相片容器
   */
  @NonNull
  public final LinearLayout llPhotos;

  /**
   * 相片包装容器
   */
  @NonNull
  public final LinearLayout llPhotosWrap;

  /**
   * 成员编码显示文本
   */
  @NonNull
  public final TextView tvCode;

  /**
   * 性别显示文本
   */
  @NonNull
  public final TextView tvGender;

  /**
   * 成员姓名显示文本
   */
  @NonNull
  public final TextView tvName;

  /**
   * Private, so instances come only from bind, after every lookup returned non-null. It only
   * stores the references and does not check them again.
   */
  private DialogMemberActionsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnAddDaughter, @NonNull TextView btnAddElderBrother,
      @NonNull TextView btnAddElderSister, @NonNull TextView btnAddFather,
      @NonNull TextView btnAddSon, @NonNull TextView btnAddSpouse,
      @NonNull TextView btnAddYoungerBrother, @NonNull TextView btnAddYoungerSister,
      @NonNull TextView btnDelete, @NonNull TextView btnEditInfo,
      @NonNull TextView btnSortSiblings, @NonNull TextView btnVerify, @NonNull ImageView ivAvatar,
      @NonNull LinearLayout llActions, @NonNull LinearLayout llPhotos,
      @NonNull LinearLayout llPhotosWrap, @NonNull TextView tvCode, @NonNull TextView tvGender,
      @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnAddDaughter = btnAddDaughter;
    this.btnAddElderBrother = btnAddElderBrother;
    this.btnAddElderSister = btnAddElderSister;
    this.btnAddFather = btnAddFather;
    this.btnAddSon = btnAddSon;
    this.btnAddSpouse = btnAddSpouse;
    this.btnAddYoungerBrother = btnAddYoungerBrother;
    this.btnAddYoungerSister = btnAddYoungerSister;
    this.btnDelete = btnDelete;
    this.btnEditInfo = btnEditInfo;
    this.btnSortSiblings = btnSortSiblings;
    this.btnVerify = btnVerify;
    this.ivAvatar = ivAvatar;
    this.llActions = llActions;
    this.llPhotos = llPhotos;
    this.llPhotosWrap = llPhotosWrap;
    this.tvCode = tvCode;
    this.tvGender = tvGender;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view bind was given, so every public field above is a view inside this tree.
    return rootView;
  }

  /**
   * 膨胀布局并创建绑定类实例
   * 
   * @param inflater LayoutInflater实例，用于膨胀布局
   * @return DialogMemberActionsBinding实例
   */
  @NonNull
  public static DialogMemberActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout params of the XML root are not resolved against any container.
    // The view is also left unattached, so the caller must place it, for example as a dialog's
    // content view.
    return inflate(inflater, null, false);
  }

  /**
   * 膨胀布局并创建绑定类实例
   * 
   * @param inflater LayoutInflater实例，用于膨胀布局
   * @param parent 父ViewGroup，用于附加膨胀后的视图
   * @param attachToParent 是否将膨胀后的视图附加到父ViewGroup
   * @return DialogMemberActionsBinding实例
   */
  @NonNull
  public static DialogMemberActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the view. A parent, when given, only
    // supplies layout params. Attaching happens separately below, and the same root is then handed
    // to bind.
    View root = inflater.inflate(R.layout.dialog_member_actions, parent, false);
    // When attachToParent is true, parent must be non-null; with a null parent, addView throws
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * 绑定已存在的布局视图到绑定类实例
   * 
   * @param rootView 根布局视图
   * @return DialogMemberActionsBinding实例
   */
  @NonNull
  public static DialogMemberActionsBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress. After a break it still names the view that was not
    // found, and the error message below reports it.
    int id;
    // Labelled block: any lookup that returns null breaks out, skips the constructor call and
    // falls through to the exception. Lookups run in a fixed order, so only the first missing id
    // is reported. If both btn_delete and tv_name were absent, the message would name btn_delete.
    missingId: {
      id = R.id.btn_add_daughter;
      // findChildViewById searches the children of rootView. If rootView is not a ViewGroup it
      // finds nothing, and bind fails on this first id.
      TextView btnAddDaughter = ViewBindings.findChildViewById(rootView, id);
      if (btnAddDaughter == null) {
        break missingId;
      }

      id = R.id.btn_add_elder_brother;
      TextView btnAddElderBrother = ViewBindings.findChildViewById(rootView, id);
      if (btnAddElderBrother == null) {
        break missingId;
      }

      id = R.id.btn_add_elder_sister;
      TextView btnAddElderSister = ViewBindings.findChildViewById(rootView, id);
      if (btnAddElderSister == null) {
        break missingId;
      }

      id = R.id.btn_add_father;
      TextView btnAddFather = ViewBindings.findChildViewById(rootView, id);
      if (btnAddFather == null) {
        break missingId;
      }

      id = R.id.btn_add_son;
      TextView btnAddSon = ViewBindings.findChildViewById(rootView, id);
      if (btnAddSon == null) {
        break missingId;
      }

      id = R.id.btn_add_spouse;
      TextView btnAddSpouse = ViewBindings.findChildViewById(rootView, id);
      if (btnAddSpouse == null) {
        break missingId;
      }

      id = R.id.btn_add_younger_brother;
      TextView btnAddYoungerBrother = ViewBindings.findChildViewById(rootView, id);
      if (btnAddYoungerBrother == null) {
        break missingId;
      }

      id = R.id.btn_add_younger_sister;
      TextView btnAddYoungerSister = ViewBindings.findChildViewById(rootView, id);
      if (btnAddYoungerSister == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_edit_info;
      TextView btnEditInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnEditInfo == null) {
        break missingId;
      }

      id = R.id.btn_sort_siblings;
      TextView btnSortSiblings = ViewBindings.findChildViewById(rootView, id);
      if (btnSortSiblings == null) {
        break missingId;
      }

      id = R.id.btn_verify;
      TextView btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      // The generic result is cast to the declared type. If ll_actions were some other kind of
      // view, this line would throw ClassCastException instead of taking the missing-view path.
      id = R.id.ll_actions;
      LinearLayout llActions = ViewBindings.findChildViewById(rootView, id);
      if (llActions == null) {
        break missingId;
      }

      id = R.id.ll_photos;
      LinearLayout llPhotos = ViewBindings.findChildViewById(rootView, id);
      if (llPhotos == null) {
        break missingId;
      }

      id = R.id.ll_photos_wrap;
      LinearLayout llPhotosWrap = ViewBindings.findChildViewById(rootView, id);
      if (llPhotosWrap == null) {
        break missingId;
      }

      id = R.id.tv_code;
      TextView tvCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCode == null) {
        break missingId;
      }

      id = R.id.tv_gender;
      TextView tvGender = ViewBindings.findChildViewById(rootView, id);
      if (tvGender == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout. Any other root type
      // throws ClassCastException here, even after every lookup succeeded.
      return new DialogMemberActionsBinding((LinearLayout) rootView, btnAddDaughter,
          btnAddElderBrother, btnAddElderSister, btnAddFather, btnAddSon, btnAddSpouse,
          btnAddYoungerBrother, btnAddYoungerSister, btnDelete, btnEditInfo, btnSortSiblings,
          btnVerify, ivAvatar, llActions, llPhotos, llPhotosWrap, tvCode, tvGender, tvName);
    }
    // getResourceName turns the numeric id into its full resource name, so the failure is readable
    // in logs.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning null, guarantees that callers of bind or inflate never
    // receive a binding with a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
