package com.melrolin.v301;

/**
 * A growable list of slots, each holding an int (Z[i]) and an object (C[i]).
 * The player also uses it as a fixed record of numbered slots.
 */
public class ImList
{
    public int[] Z;
    public Object[] C;
    public int I;
    public int D;

    public ImList()
    {
        Z = new int[8];
        C = new Object[8];
    }

    public ImList(int kind, int[] template)
    {
        this(kind, template, template.length);
    }

    public ImList(int kind, int[] template, int size)
    {
        Z = new int[size];
        C = new Object[size];
        I = size;
    }

    private final void grow()
    {
        if(I == Z.length) {
            int[] ints = new int[I * 2 + 1];
            Object[] objs = new Object[I * 2 + 1];
            System.arraycopy(Z, 0, ints, 0, I);
            System.arraycopy(C, 0, objs, 0, I);
            Z = ints;
            C = objs;
        }
        Z[I] = 0;
        C[I] = null;
    }

    public final void I(int i)
    {
        grow();
        Z[I++] = i;
    }

    public final void I(Object obj)
    {
        grow();
        C[I++] = obj;
    }

    public final void E(int n)
    {
        I = n;
    }

    public final int C(int i)
    {
        return Z[i];
    }

    public final Object D(int i)
    {
        return C[i];
    }

    public final ImList B(int i)
    {
        return (ImList)C[i];
    }

    public final void Z(int i, int j)
    {
        Z[i] = j;
    }

    public final void Z(int i, Object obj)
    {
        C[i] = obj;
    }

    // the dirty rectangle always lies inside the clip, so it covers it when the two are equal
    public final boolean I(ImList other)
    {
        for(int i = 0; i < 4; i++)
            if(Z[i] != other.Z[i])
                return false;
        return true;
    }
}
