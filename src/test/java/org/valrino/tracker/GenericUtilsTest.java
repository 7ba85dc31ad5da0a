package org.valrino.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** The formatting helpers against the worked examples of their comments. */
@RunWith(RobolectricTestRunner.class)
public class GenericUtilsTest {

    private static String dateTime(int year, int month, int day, int hour, int minute, int second) {
        return DateFormat.getDateTimeInstance().format(new GregorianCalendar(year, month, day, hour, minute, second).getTime());
    }

    @Test
    public void formattingHelpers() {
        android.content.Context context = RuntimeEnvironment.getApplication();

        assertEquals("02:03:04+1", GenericUtils.getTimeDurationDisplay(93784));
        assertEquals("00:00:00", GenericUtils.getTimeDurationDisplay(0));
        assertEquals("1 h 5 s", GenericUtils.getTimeDurationLongDisplay(context, 3605));
        assertEquals("1 d 2 h 3 min 4 s", GenericUtils.getTimeDurationLongDisplay(context, 93784));
        assertEquals("", GenericUtils.getTimeDurationLongDisplay(context, 0));

        // 5 March 2024 was a Tuesday; "02" with "PM" is 14:00
        assertEquals("Tuesday, " + dateTime(2024, Calendar.MARCH, 5, 14, 30, 0),
                GenericUtils.getLocaleDatetimeDisplay("05-03-2024 02:30 PM", true, context));
        assertEquals(dateTime(2024, Calendar.MARCH, 5, 2, 30, 0), GenericUtils.getLocaleDatetimeDisplay("05-03-2024 02:30 AM"));
        assertEquals(dateTime(2024, Calendar.MARCH, 5, 12, 30, 0), GenericUtils.getLocaleDatetimeDisplay("05-03-2024 12:30 PM"));
        assertEquals(dateTime(2024, Calendar.MARCH, 5, 0, 30, 0), GenericUtils.getLocaleDatetimeDisplay("05-03-2024 12:30 AM"));
        assertEquals(dateTime(2024, Calendar.MARCH, 5, 14, 30, 15), GenericUtils.getLocaleDatetimeDisplay("05-03-2024 14:30:15", false, context));
        assertEquals(DateFormat.getDateInstance().format(new GregorianCalendar(2024, Calendar.MARCH, 5).getTime()),
                GenericUtils.getLocaleDateDisplay("2024/03/05 10:00"));

        assertEquals("Q3. Title (not attempted)", GenericUtils.getQuizQuestionScoreDesc(context, "Title", "3", false, false, "2", "1"));
        assertEquals("Q3. Title (2 of 2)", GenericUtils.getQuizQuestionScoreDesc(context, "Title", "3", true, true, "2", "1"));
        assertEquals("Q3. Title (-1 of 2)", GenericUtils.getQuizQuestionScoreDesc(context, "Title", "3", true, false, "2", "1"));

        assertEquals("₹1,234.50", GenericUtils.getCurrencyDisplay(1234.5));
        assertEquals("it''s a\\\\b", GenericUtils.getTransformedStringForDb("  it's a\\b "));
        assertEquals("", GenericUtils.decodeUrl(null));
        assertEquals("a b%c", GenericUtils.decodeUrl("a+b%25c"));
        assertThrows(IllegalArgumentException.class, () -> GenericUtils.decodeUrl("%zz"));

        SpannableString indented = GenericUtils.getIndentedString("text");
        LeadingMarginSpan margin = indented.getSpans(0, 4, LeadingMarginSpan.class)[0];
        assertEquals(0, margin.getLeadingMargin(true));
        assertEquals(40, margin.getLeadingMargin(false));

        // The theme's resources that no screen uses yet
        assertNotNull(LayoutInflater.from(context).inflate(GenericUtils.getSpinnerDropdownItemLayout(), null));
        assertNotNull(context.getDrawable(GenericUtils.getButtonAccentDrawable()));
        assertNotNull(context.getDrawable(GenericUtils.getButtonDisabledDrawable()));
    }
}
