package brisaren.ru.ctempo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import app.puzzle.Node;
import app.puzzle.NodeList;
import app.puzzle.Problem;
import app.puzzle.ProblemPresenter;
import app.puzzle.ProblemSetList;

import java.util.ArrayList;

/**
 * Базовый класс для контроллеров анализа шахматной позиции энджинами.
 */
public abstract class BaseAnalysisController extends ProblemPresenter {
    protected NodeList ratings;
    protected int selectedIndex = -1;
    protected String fallbackName = null;
    protected ProblemSetList problemSets = new ProblemSetList();
    protected int problemSetMode = 0;

    public interface EngineListener {
        void onMoveFound( String fen, String moves, boolean reversed );
        void onMessage( String message );
    }

    public BaseAnalysisController( Activity a_activity ) {
        super(a_activity);

        // определение идентификатора уникального устройства
        String uid = Build.SERIAL;
        if ( "unknown".equals(uid) ) {
            // r falls between 1,000,000 and just under 10,000,000, so the cast always gives a
            // seven-digit number.
            double r = 1000000 + (Math.random() * 9000000);
            uid = Integer.toString((int)r);
        }

        // метка устройства (результат нигде не сохраняется)
        (new String[1])[0] = "X-hd:fh:" + uid;
    }

    @Override
    protected void dispatchProblem( Problem value, ProblemHandler handler ) {
        // A null problem leaves the previous selectedIndex in place.
        if ( value != null ) {
            this.selectedIndex = value.getIndex();
        }

        super.dispatchProblem(value, handler);
        // value must be a ProblemItem or null, otherwise this cast throws. The subclass hooks run
        // only after the base dispatch has finished.
        onResultChanged((ProblemItem) value);
        applyResult((ProblemItem) value);
    }

    public abstract String getTagsKey();

    public abstract String getFirstMoveKey();

    /**
     * index must be within the range 0 to getProblemSetCount() - 1.
     */
    public int getProblemIndex( int index ) {
        return problemSets.get(index).getId();
    }

    public boolean isProblemSkipped( int index ) {
        return !problemSets.get(index).isLeaf();
    }

    public abstract void rateProblem( Context context, int problemId, int rating );

    public abstract void onResultAdded( ProblemItem result );

    public abstract void onResultChanged( ProblemItem result );

    public abstract void applyResult( ProblemItem result );

    public abstract void requestAnalysis( String text, EngineListener listener );

    public abstract void release();

    public abstract void voteTag( Context context, int problemId, Tag tag, int vote );

    // The session and problem traffic that MainActivity drives.
    public abstract void setCredentials( String login, String password );

    public abstract boolean isLoggedIn();

    public abstract void login();

    public abstract boolean isReadyForProblems();

    public abstract void requestNextProblem();

    public abstract void resumeProblem();

    public abstract void abandonProblem();

    public abstract void cancelResume();

    /**
     * @return значение смещения
     */
    public int getProblemSetMode() {
        return problemSetMode;
    }

    /**
     * @return название текущей выбранной позиции или название по умолчанию
     */
    public String getCurrentProblemSet() {
        // сначала найдем название по текущему выбранному индексу
        String result = problemSets != null? problemSets.findNameById(selectedIndex) : null;

        // если оно не было найдено, используем запасное название
        if ( result == null ) {
            // This may itself be null when no fallback name was set.
            result = fallbackName;
        }

        return result;
    }

    /**
     * @return кол-во возможных позиций
     */
    public int getProblemSetCount() {
        return problemSets == null? 0 : problemSets.size();
    }

    /**
     * @return all enabled problem set names.
     */
    public ArrayList<String> getProblemSetNames() {
        // Names come back in list order, with disabled problem sets left out.
        ArrayList<String> result = new ArrayList<String>();

        for ( int i = 0; i < problemSets.size(); i++ ) {
            if ( problemSets.get(i).isLeaf() ) {
                result.add(problemSets.get(i).getName());
            }
        }

        return result;
    }

    /**
     * Сбрасывает текущий выбор
     */
    public void clearSelection() {
        // -1 is the no-selection value, the same one selectedIndex starts with.
        selectProblemIndex(-1);
    }

    /**
     * @return идентификатор анализа (ход), который соответствует переданной метке
     *   -1, если метка не найдена
     */
    protected int getProblemSetId( String name ) {
        // The first matching name wins, so a duplicate name never returns a later id.
        for ( int i = 0; i < problemSets.size(); i++ ) {
            if ( problemSets.get(i).getName().equals(name) ) {
                return problemSets.get(i).getId();
            }
        }

        return -1;
    }

    /**
     * @return the score for the spec'd move, null if not found
     */
    public Double getProblemSetRating( String name ) {
        // ratings must be set before this call. The result is null when no node has that name.
        Node item = ratings.findByName(name);
        return item != null? item.getRating() : null;
    }

}
