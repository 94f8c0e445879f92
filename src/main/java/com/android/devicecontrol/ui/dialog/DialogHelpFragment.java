package com.android.devicecontrol.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.android.devicecontrol.ui.models.Card;
import com.android.devicecontrol.utils.CodePinGenerator;
import com.android.devicecontrol.utils.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

public class DialogHelpFragment extends DialogFragment {

  /**
   * Bundle key for the Card: newInstance writes it and onCreateDialog reads it back.
   */
  private static String EXTRA_ITEM = "extra_item";
  /**
   * Containers for the PIN entry and the unlock/cancel controls; they are made visible only in the
   * CARD_UNLOCK case.
   */
  View unlockOptions, unlockOption2;
  TextView txError;
  Button btBack;
  /**
   * mSubTitle2 holds a label line and mSubTitle22 the value under it, such as the paired code, the
   * address, the URL or the generated PIN.
   */
  TextView mSubTitle2, mSubTitle22;
  private Card cardItem;
  /**
   * Created in onCreateDialog before any button can be pressed, because onButtonUnlockClicked
   * calls validatePin on it without a null check.
   */
  private CodePinGenerator codePinGenerator;

  public DialogHelpFragment() {
  }

  /**
   * The card travels in the arguments Bundle rather than a field, so the framework can restore it
   * when it recreates the fragment.
   */
  public static DialogHelpFragment newInstance(Card cardItem) {
    DialogHelpFragment fragment = new DialogHelpFragment();
    Bundle args = new Bundle();
    args.putParcelable(EXTRA_ITEM, cardItem);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Strips the spaces from pairedCode, writing the stripped value back to the card, then puts a
   * dash before every fourth character. Here idx counts the characters since the last dash. For
   * example, "123 456 78" becomes "12345678" and then "123-456-78". The dash is added only before
   * a following character, so the result never ends in a dash.
   */
  private String getFormattedPairedCode() {
    if(cardItem.pairedCode.contains(" ")) {
      cardItem.pairedCode = cardItem.pairedCode.replace(" ", "");
    }
    StringBuilder formattedString = new StringBuilder();
    for (int i = 0, idx = 0; i < cardItem.pairedCode.length(); i++) {
      if (idx == 3) {
        formattedString.append('-');
        idx = 0;
      }
      formattedString.append(cardItem.pairedCode.charAt(i));
      idx++;
    }
    return formattedString.toString();
  }

  /**
   * Styles the text up to and including the first colon with firstLineAppearance and the rest with
   * secondLineAppearance. With no colon, indexOf gives -1, so the first span is empty and the
   * second covers the whole text.
   */
  private SpannableStringBuilder format(View itemView, String colonDelimitedText, int firstLineAppearance,
      int secondLineAppearance) {
    SpannableStringBuilder textWithSpan = new SpannableStringBuilder(colonDelimitedText);
    int colonPosition = colonDelimitedText.indexOf(":");
    textWithSpan.setSpan(
        new TextAppearanceSpan(itemView.getContext(), firstLineAppearance),
        0, colonPosition + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    textWithSpan.setSpan(
        new TextAppearanceSpan(itemView.getContext(), secondLineAppearance),
        colonPosition + 1, colonDelimitedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return textWithSpan;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
    View v = inflater.inflate(R.layout.dialog_layout2, null);
    // The switch below changes fields on this card instance, so those changes persist on the
    // instance the arguments returned.
    cardItem = getArguments().getParcelable(EXTRA_ITEM);
    if (codePinGenerator == null) {
      codePinGenerator = new CodePinGenerator();
    }
    int subTitle = R.style.subtitle;
    int subTitleTag = R.style.roboto_bold;
    unlockOptions = v.findViewById(R.id.lock_options);
    unlockOption2 = v.findViewById(R.id.lock_options1);
    txError = v.findViewById(R.id.txError);
    mSubTitle2 = v.findViewById(R.id.subTitle2);
    mSubTitle22 = v.findViewById(R.id.subTitle22);
    btBack = v.findViewById(R.id.btBack);
    btBack.setText(getString(R.string.back_button));
    btBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    final EditText editText = v.findViewById(R.id.edT);
    editText.setHint(getString(R.string.insert_pin));

    Button btUnlock = v.findViewById(R.id.btUnlock);
    btUnlock.setText(getString(R.string.bt_unlock));
    btUnlock.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onButtonUnlockClicked(editText.getText().toString());
      }
    });

    Button btCancel = v.findViewById(R.id.btCancel);
    btCancel.setText(getString(R.string.bt_cancel_lock));
    btCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    // Each case sets the title, both subtitles and the control visibility. For a cardInfo value
    // that matches no case, the dialog keeps whatever strings the card already carried.
    switch (cardItem.cardInfo) {
      case Card.CARD_CONTACTS_CALL:
        Utils.sendOpenSocketCommand(getActivity(), true);
        if (!TextUtils.isEmpty(cardItem.pairedCode)) {
          // Reached only when pairedCode is non-empty, which guards the contains call in
          // getFormattedPairedCode against null.
          cardItem.pairedCode = getFormattedPairedCode();
        } else {
          cardItem.pairedCode = getString(R.string.paired_code_not);
        }
        cardItem.dialogTitle = getString(R.string.call_dialog_title);
        cardItem.dialogSubtitle1 = getString(R.string.call_dialog_subtitle, cardItem.qrCodeValue);
        // An empty format argument leaves only the label; the code itself is shown separately in
        // mSubTitle22.
        cardItem.dialogSubtitle2 = getString(R.string.paired_code_label, "");

        // The prefix turns the number into a dial URI for the QR code. The contains check stops it
        // being added twice. dialogSubtitle1 was formatted above, before the prefix, so it shows
        // the bare number.
        if ((cardItem.qrCodeValue != null) && !cardItem.qrCodeValue.contains("tel://")) {
          cardItem.qrCodeValue = "tel://" + cardItem.qrCodeValue;
        }
        mSubTitle2.setText(cardItem.dialogSubtitle2);
        mSubTitle22.setText(cardItem.pairedCode);
        unlockOptions.setVisibility(View.GONE);
        unlockOption2.setVisibility(View.GONE);
        btBack.setVisibility(View.VISIBLE);
        break;
      case Card.CARD_CONTACTS_EMAIL:
        cardItem.dialogTitle = getString(R.string.email_dialog_title);
        cardItem.dialogSubtitle2 = getString(R.string.email_dialog_subtitle2, "");
        cardItem.dialogSubtitle1 = getString(R.string.email_dialog_subtitle);
        mSubTitle2.setText(cardItem.dialogSubtitle2);
        mSubTitle22.setText(cardItem.qrCodeValue);
        unlockOptions.setVisibility(View.GONE);
        unlockOption2.setVisibility(View.GONE);
        btBack.setVisibility(View.VISIBLE);
        break;
      case Card.CARD_INFO_FAQ:
        cardItem.dialogTitle = getString(R.string.card_item_faq);
        cardItem.dialogSubtitle2 = getString(R.string.url_dialog_subtitle2, "");
        cardItem.dialogSubtitle1 = getString(R.string.faq_dialog_subtitle);
        // Removes newlines so the label fits on one line above its value.
        cardItem.dialogSubtitle2 = cardItem.dialogSubtitle2.replace("\n", "");
        mSubTitle2.setText(cardItem.dialogSubtitle2);
        mSubTitle22.setText(cardItem.qrCodeValue);
        unlockOptions.setVisibility(View.GONE);
        unlockOption2.setVisibility(View.GONE);
        btBack.setVisibility(View.VISIBLE);
        break;
      case Card.CARD_INFO_MANUAL:
        cardItem.dialogTitle = getString(R.string.card_item_manual);
        cardItem.dialogSubtitle2 = getString(R.string.url_dialog_subtitle2, "");
        cardItem.dialogSubtitle1 = getString(R.string.manual_dialog_subtitle);
        cardItem.dialogSubtitle2 = cardItem.dialogSubtitle2.replace("\n", "");
        mSubTitle2.setText(cardItem.dialogSubtitle2);
        mSubTitle22.setText(cardItem.qrCodeValue);
        unlockOptions.setVisibility(View.GONE);
        unlockOption2.setVisibility(View.GONE);
        btBack.setVisibility(View.VISIBLE);
        break;
      case Card.CARD_TERMS_CONDITIONDS:
        cardItem.dialogTitle = getString(R.string.card_item_terms);
        cardItem.dialogSubtitle2 = getString(R.string.url_dialog_subtitle2, "");
        cardItem.dialogSubtitle1 = getString(R.string.terms_dialog_subtitle);
        cardItem.dialogSubtitle2 = cardItem.dialogSubtitle2.replace("\n", "");
        mSubTitle2.setText(cardItem.dialogSubtitle2);
        mSubTitle22.setText(cardItem.qrCodeValue);
        unlockOptions.setVisibility(View.GONE);
        unlockOption2.setVisibility(View.GONE);
        btBack.setVisibility(View.VISIBLE);
        break;
      case Card.CARD_UNLOCK:
        cardItem.dialogTitle = getString(R.string.card_item_manual_unlock);
        cardItem.dialogSubtitle1 =
            getString(R.string.call_dialog_subtitle, cardItem.qrCodeValue);
        if ((cardItem.qrCodeValue != null) && !cardItem.qrCodeValue.contains("tel://")) {
          cardItem.qrCodeValue = "tel://" + cardItem.qrCodeValue;
        }
        if (codePinGenerator == null) {
          codePinGenerator = new CodePinGenerator();
        }
        // Makes a fresh PIN each time the dialog is built. This is the code shown in mSubTitle22
        // and later checked by validatePin.
        codePinGenerator.generateCode();
        cardItem.dialogSubtitle2 = getString(R.string.unlock_label, "");
        cardItem.dialogSubtitle2 = cardItem.dialogSubtitle2.replace("\n", "");
        mSubTitle2.setText(cardItem.dialogSubtitle2);
        mSubTitle22.setText(codePinGenerator.getGeneratedCode());
        // Shows the PIN field and the unlock/cancel buttons and hides the back button, the reverse
        // of every other case.
        unlockOptions.setVisibility(View.VISIBLE);
        unlockOption2.setVisibility(View.VISIBLE);
        btBack.setVisibility(View.GONE);
        break;
    }

    ((TextView) v.findViewById(R.id.title)).setText(cardItem.dialogTitle.toUpperCase());
    TextView subTitle1TextView = v.findViewById(R.id.subTitle1);
    subTitle1TextView.setText(cardItem.dialogSubtitle1);
    // The QR code is drawn only when there is a value. If encoding throws, the stack trace is
    // printed and the ImageView keeps no generated image.
    if (!TextUtils.isEmpty(cardItem.qrCodeValue)) {
      ImageView qr = v.findViewById(R.id.qrCode);
      try {
        qr.setImageDrawable(generateQRCode(cardItem.qrCodeValue));
      } catch (WriterException e) {
        e.printStackTrace();
      }
    }

    // The dialog has no builder buttons; every action comes from the buttons wired up in the
    // inflated layout.
    return new AlertDialog.Builder(getActivity())
        .setView(v)
        .create();
  }

  /**
   * validatePin returns an error label; an empty or null label means the PIN was accepted. A
   * correct entry hides any earlier error before unlocking.
   */
  private void onButtonUnlockClicked(String insertedPin) {
    String errorLabel = codePinGenerator.validatePin(insertedPin);
    if (TextUtils.isEmpty(errorLabel)) {
      txError.setVisibility(View.GONE);
      unlockDevice();
    } else {
      //show error.
      txError.setText(errorLabel);
      txError.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Both branches request an unlock: the lock flag is false in each. The network state is passed
   * along as the lock-status flag.
   */
  private void unlockDevice() {
    boolean isAvailable = Utils.isNetworkAvailableAndConnected();
    // If the service is not running, it is started directly with the request. Otherwise the
    // running service is told through a LOCK_UNLOCK_DEVICE broadcast carrying the same two values
    // as extras.
    if (!Utils.checkIsServiceRunning(DeviceControl.getInstance(), RemoteAssistanceService.class)) {
      RemoteAssistanceService.startServiceLockUnlock(DeviceControl.getInstance(), null, false,
          isAvailable);
    } else {
      Intent intent = new Intent("LOCK_UNLOCK_DEVICE");
      intent.setAction("LOCK_UNLOCK_DEVICE");
      intent.putExtra("EXTRA_LOCK_UNLOCK", false);
      intent.putExtra("EXTRA_SEND_LOCK_STATUS", isAvailable);
      Utils.sendBroadCast(getActivity(),intent);
    }
  }

  /**
   * Encodes the value as a 600 by 600 QR bit matrix, renders it to a bitmap, and wraps that in a
   * drawable with a 20-pixel corner radius. onCreateDialog catches the WriterException thrown
   * here.
   */
  private RoundedBitmapDrawable generateQRCode(String barCodeValue) throws WriterException {
    BitMatrix bitMatrix = new MultiFormatWriter().encode(barCodeValue, BarcodeFormat.QR_CODE, 600, 600);
    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
    Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
    RoundedBitmapDrawable circularBitmapDrawable =
        RoundedBitmapDrawableFactory.create(getResources(), bitmap);
    circularBitmapDrawable.setCornerRadius(20.0f);
    return circularBitmapDrawable;
  }
}
