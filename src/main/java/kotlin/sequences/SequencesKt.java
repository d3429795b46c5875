/*
 * Gives static entry points for Kotlin sequence operations, and each one passes its arguments
 * unchanged to the helper class that holds the real implementation.
 */
package kotlin.sequences;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class SequencesKt extends SequencesKt___SequencesKt
{

    public static Sequence asSequence(Iterator iterator)
    {
        return SequencesKt__SequencesKt.asSequence(iterator);
    }

    public static int count(Sequence sequence)
    {
        return SequencesKt___SequencesKt.count(sequence);
    }

    /**
     * Yields the seed first, then applies nextFunction to the previous value at each step, and
     * stops once that function returns null.
     */
    public static Sequence generateSequence(Object seed, Function1 nextFunction)
    {
        return SequencesKt__SequencesKt.generateSequence(seed, nextFunction);
    }

    /**
     * Walks the whole sequence to reach its end, and throws NoSuchElementException when the
     * sequence is empty.
     */
    public static Object last(Sequence sequence)
    {
        return SequencesKt___SequencesKt.last(sequence);
    }

    public static Sequence map(Sequence sequence, Function1 transform)
    {
        return SequencesKt___SequencesKt.map(sequence, transform);
    }

    public static Sequence sequence(Function2 block)
    {
        return SequencesKt__SequenceBuilderKt.sequence(block);
    }

    public static List toList(Sequence sequence)
    {
        return SequencesKt___SequencesKt.toList(sequence);
    }
}
