/*
 * Builds and fills Leanback ImageCardView cards for CardItem objects. onCreateViewHolder makes a
 * focusable card with the row background colour and wraps it in CardViewHolder. onBindViewHolder
 * sets the title, fixes the image at 300 by 300 and loads imageUrl into the card with Glide.
 */
package app.support;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.quavavex.mediacenter.R;

public class CardPresenter extends Presenter {
    private static int cardWidth = 300;
    private static int cardHeight = 300;
    /**
     * Overwritten with the parent's context by every onCreateViewHolder call.
     */
    private static Context context;

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        CardViewHolder cardViewHolder = (CardViewHolder) viewHolder;
        // Items bound here must be CardItem instances; anything else throws ClassCastException.
        CardItem cardItem = (CardItem) item;

        String title = cardItem.getTitle();
        String imageUrl = cardItem.getImageUrl();

        cardViewHolder.bind(cardItem);

        cardViewHolder.cardView.setTitleText(title);
        cardViewHolder.cardView.setMainImageDimensions(cardWidth, cardHeight);
        // skipMemoryCache(true) combined with DiskCacheStrategy.ALL makes Glide serve each image
        // from its disk cache or the network, never from the memory cache.
        Glide.with(cardViewHolder.cardView.getContext())
                .load(imageUrl)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(cardViewHolder.cardView.getMainImageView());
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    @Override
    public void onViewAttachedToWindow(Presenter.ViewHolder viewHolder) {

    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent) {

        context = parent.getContext();
        ImageCardView cardView = new ImageCardView(context);
        // Focusable in both modes, so D-pad and touch can both select the card.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setBackgroundColor(context.getResources().getColor(R.color.fastlane_background));
        return new CardViewHolder(cardView);
    }

    static class CardViewHolder extends Presenter.ViewHolder {

        private ImageCardView cardView;

        public CardViewHolder(View view) {

            super(view);
            cardView = (ImageCardView) view;
        }

        public void bind(CardItem cardItem){
        }
    }

}
