package com.android.devicecontrol.ui.presenters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;

import com.android.devicecontrol.ui.models.Card;

/**
 * Adapts leanback's untyped Presenter callbacks to one card view type T, so subclasses only build
 * and bind views of that type.
 */
public abstract class AbstractCardPresenter<T extends BaseCardView> extends Presenter {

  private static final String TAG = "AbstractCardPresenter";

  private final Context mContext;

  public AbstractCardPresenter(Context context, int defaultThemeId) {
    mContext = context;
  }

  public Context getContext() {
    return mContext;
  }

  /** Creates a {@link T} view. */
  protected abstract T onCreateView();

  /** Binds {@link Card} data to the currentView. */
  public abstract void onBindViewHolder(Card card, T cardView);

  /**
   * Called when the card view is unbound. Implementations may override this method to release
   * resources held by the view.
   */
  public void onUnbindViewHolder(T cardView) {}

  @SuppressWarnings("unchecked")
  @Override
  public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
    T view = onCreateView();
    return new ViewHolder(view);
  }

  @Override
  public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
    Card card = (Card) item;
    onBindViewHolder(card, (T) viewHolder.view);
  }

  @Override
  public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    onUnbindViewHolder((T) viewHolder.view);
  }
}
