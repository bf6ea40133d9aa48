package brisaren.ru.ctempo;

import android.support.v4.view.ViewPager;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Версия {@link ViewPager}, которая подгоняет свой размер
 * под наибольшую из дочерних страниц.
 *
 * <p>Страницы, по которым определяются ширина и высота,
 * можно ограничить методами setWidthMeasurePageIds
 * и setHeightMeasurePageIds.</p>
 */
public class WrapContentViewPager extends ViewPager {
    /**
     * Page view ids that decide the width and height. An empty list means all pages are used.
     */
    private ArrayList<Integer> widthPageIds = new ArrayList<Integer>();
    private ArrayList<Integer> heightPageIds = new ArrayList<Integer>();
    /**
     * Kept across measure passes and only raised by Math.max until the ids are set again. A value
     * of 0 means no listed page has been measured.
     */
    private int maxWidthPageWidth = 0;
    private int maxHeightPageHeight = 0;

    public WrapContentViewPager( Context context ) {
        super(context);
    }

    public WrapContentViewPager( Context context, AttributeSet attrs ) {
        super(context, attrs);
    }

    /**
     * Возвращает высоту, которую нужно использовать для дочернего представления.
     * @param measureSpec спецификация высоты, полученная от родителя
     * @param child_view измеряемое дочернее представление (может быть null)
     * @return int высота, которую следует использовать
     */
    private int resolveHeight( int measureSpec, View child_view ) {
        // With AT_MOST 500 and a child of 620, the result is 500. Under UNSPECIFIED it is 620. A
        // null child gives 0 unless the mode is EXACTLY.
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if ( specMode == MeasureSpec.EXACTLY ) {
            // мы уже занимаем все пространство - ничего делать не нужно
            result = specSize;
        }
        else {
            // ребенок может иметь любой размер
            int childHeight = (child_view != null)? child_view.getMeasuredHeight() : 0;

            if ( specMode == MeasureSpec.AT_MOST ) {
                // можем занять только столько, сколько стоит родитель
                result = Math.min(childHeight, specSize);
            }
            else {
                // можно все что угодно
                result = childHeight;
            }
        }

        return result;
    }

    /**
     * Возвращает ширину, которую нужно использовать для дочернего представления.
     *
     * @param measureSpec спецификация ширины, полученная от родителя
     * @param child_view измеряемое дочернее представление (может быть null)
     * @return int ширина, которую следует использовать
     */
    private int resolveWidth( int measureSpec, View child_view ) {
        // Same rule as resolveHeight, applied to the measured width.
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if ( specMode == MeasureSpec.EXACTLY ) {
            // мы уже занимаем все пространство - ничего делать не нужно
            result = specSize;
        }
        else {
            // ребенок может иметь любой размер
            int childWidth = child_view != null? child_view.getMeasuredWidth() : 0;

            if ( specMode == MeasureSpec.AT_MOST ) {
                // можем ли взять только столько родитель имеет
                result = Math.min(childWidth, specSize);
            }
            else {
                // можно все что угодно
                result = childWidth;
            }
        }

        return result;
    }


    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // Сначала измеряем стандартным способом.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // пока достоверно только для AT MOST и UNSPECIFIED
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // An EXACTLY height leaves the standard measurement untouched.
        if ( heightMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.AT_MOST ) {
            // Начинаем с размеров, полученных стандартным измерением

            // Starting from the standard size means the result is never smaller than it when no
            // page ids are set.
            int maxW = getMeasuredWidth();
            int maxH = getMeasuredHeight();

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            final int childCount = this.getChildCount();

            for ( int i = 0; i < childCount; i++ ) {
                View child = this.getChildAt(i);

                // до API 11 берем первый дочерний элемент страницы
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
                    // Before API 11 every page must be a ViewGroup, and its first child is the one
                    // measured.
                    child = ((ViewGroup) child).getChildAt(0);
                }

                // Each page is measured with the pager's own specs, so its measured size is its
                // natural size within those limits.
                if ( child != null ) {
                    // измеряем дочернюю страницу
                    child.measure(widthMeasureSpec, heightMeasureSpec);
                }

                // вычисляем ширину дочернего вида
                if ( widthPageIds.size() == 0 ) {
                    maxW = Math.max(maxW, resolveWidth(widthMeasureSpec, child));
                }
                else if ( widthPageIds.indexOf(child.getId()) >= 0 ) {
                    maxWidthPageWidth = Math.max(maxWidthPageWidth, resolveWidth(widthMeasureSpec, child));
                }

                // вычисляем высоту дочернего вида
                if ( heightPageIds.size() == 0 ) {
                    maxH = Math.max(maxH, resolveHeight(heightMeasureSpec, child));
                }
                else if ( heightPageIds.indexOf(child.getId()) >= 0 ) {
                    maxHeightPageHeight = Math.max(maxHeightPageHeight, resolveHeight(heightMeasureSpec, child));
                }
            }

            // A measured listed page takes priority. Otherwise the maximum over all pages is used.
            setMeasuredDimension((maxWidthPageWidth == 0)? maxW : maxWidthPageWidth,
                (maxHeightPageHeight == 0)? maxH : maxHeightPageHeight);
        }
    }

    /**
     * Задает ID страниц, по которым определяется высота ViewPager.
     * Если список пуст, учитываются все страницы.
     *
     * @param ids ids для разбора по высоте
     */
    public void setHeightMeasurePageIds( int... ids ) {
        // Replaces the previous ids. Calling this with no arguments goes back to using every page.
        heightPageIds.clear();
        maxHeightPageHeight = 0;

        for ( int i = 0; i < ids.length; i++ ) {
            heightPageIds.add(ids[i]);
        }
    }

    /**
     * Задает ID страниц, по которым определяется ширина ViewPager.
     * Если список пуст, учитываются все страницы.
     *
     * @param ids ids для разбора по ширине
     */
    public void setWidthMeasurePageIds( int... ids ) {
        // Replaces the previous ids. Calling this with no arguments goes back to using every page.
        widthPageIds.clear();
        maxWidthPageWidth = 0;

        for ( int i = 0; i < ids.length; i++ ) {
            widthPageIds.add(ids[i]);
        }
    }
}
