package com.melrolin.v301;

/**
 * A growable list of slots, each holding an int (ints[i]) and an object (objs[i]).
 * The player also uses it as a fixed record of numbered slots.
 */
public class ImList
{
    public int[] ints;
    public Object[] objs;
    public int count;
    public int cursor;

    public ImList()
    {
        ints = new int[8];
        objs = new Object[8];
    }

    public ImList(int kind, int[] template)
    {
        this(kind, template, template.length);
    }

    public ImList(int kind, int[] template, int size)
    {
        ints = new int[size];
        objs = new Object[size];
        count = size;
    }

    private final void grow()
    {
        if(count == ints.length) {
            int[] newInts = new int[count * 2 + 1];
            Object[] newObjs = new Object[count * 2 + 1];
            System.arraycopy(ints, 0, newInts, 0, count);
            System.arraycopy(objs, 0, newObjs, 0, count);
            ints = newInts;
            objs = newObjs;
        }
        ints[count] = 0;
        objs[count] = null;
    }

    public final void add(int i)
    {
        grow();
        ints[count++] = i;
    }

    public final void add(Object obj)
    {
        grow();
        objs[count++] = obj;
    }

    public final void setCount(int n)
    {
        count = n;
    }

    public final int intAt(int i)
    {
        return ints[i];
    }

    public final Object objAt(int i)
    {
        return objs[i];
    }

    public final ImList listAt(int i)
    {
        return (ImList)objs[i];
    }

    public final void set(int i, int j)
    {
        ints[i] = j;
    }

    public final void set(int i, Object obj)
    {
        objs[i] = obj;
    }

    // the dirty rectangle always lies inside the clip, so it covers it when the two are equal
    public final boolean sameRect(ImList other)
    {
        for(int i = 0; i < 4; i++)
            if(ints[i] != other.ints[i])
                return false;
        return true;
    }
}
