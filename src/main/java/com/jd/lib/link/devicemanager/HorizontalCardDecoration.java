/*
 * Spaces the cards of a horizontal RecyclerView so the first and last cards can sit in the middle
 * of the screen. The constructor works out one side offset from screen width and card width, and
 * getItemOffsets uses it as the left inset of the first item and the right inset of the last, with
 * itemSpacing before every other item.
 */
package com.jd.lib.link.devicemanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;

import com.jd.lib.link.R;
import com.jingdong.jdsdk.utils.DPIUtil;

public class HorizontalCardDecoration extends RecyclerView.ItemDecoration {

    //首尾两侧的偏移，让卡片居中
    private int leftOffset = 0;
    private int rightOffset = 0;

    private final int topPadding = DPIUtil.dip2px(15f);
    private final int bottomPadding = DPIUtil.dip2px(15f);

    private Paint paint;

    public static int itemSpacing = DPIUtil.dip2px(0f);

    public HorizontalCardDecoration(Context context) {
        super();
        // Half of the space left beside one card: a 1080 px screen with a 720 px card gives (1080
        // - 720) / 2 = 180 px.
        leftOffset = (DPIUtil.getWidth() - context.getResources().getDimensionPixelOffset(R.dimen.personel_base_card_horizontal_list_item_width)) / 2;
        rightOffset = leftOffset;
        paint = new Paint();
        paint.setColor(Color.parseColor("#E0E0E0"));
        paint.setAntiAlias(false);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        int count = adapter.getItemCount();

        // With a single item, position 0 matches first, so only the left offset is applied.
        if (itemPosition == 0) {
            outRect.set(leftOffset, 0, 0, 0);
        } else if (itemPosition == count - 1) {
            outRect.set(itemSpacing, 0, rightOffset, 0);
        } else {
            outRect.set(itemSpacing, 0, 0, 0);
        }
    }
}
