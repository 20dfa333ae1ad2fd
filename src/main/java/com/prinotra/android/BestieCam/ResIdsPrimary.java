package com.prinotra.android.BestieCam;

public abstract class ResIdsPrimary {
    /**
     * Maps the letters A to Z one-to-one onto the R.id grid views, so a letter picks its grid id.
     */
    public static int resIdA = R.id.gridA;
    public static int resIdB = R.id.gridB;
    public static int resIdC = R.id.gridC;
    public static int resIdD = R.id.gridD;
    public static int resIdE = R.id.gridE;
    public static int resIdF = R.id.gridF;
    public static int resIdG = R.id.gridG;
    public static int resIdH = R.id.gridH;
    public static int resIdI = R.id.gridI;
    public static int resIdJ = R.id.gridJ;
    public static int resIdK = R.id.gridK;
    public static int resIdL = R.id.gridL;
    public static int resIdM = R.id.gridM;
    public static int resIdN = R.id.gridN;
    public static int resIdO = R.id.gridO;
    public static int resIdP = R.id.gridP;
    public static int resIdQ = R.id.gridQ;
    public static int resIdR = R.id.gridR;
    public static int resIdS = R.id.gridS;
    public static int resIdT = R.id.gridT;
    public static int resIdU = R.id.gridU;
    public static int resIdV = R.id.gridV;
    public static int resIdW = R.id.gridW;
    public static int resIdX = R.id.gridX;
    public static int resIdY = R.id.gridY;
    public static int resIdZ = R.id.gridZ;
}
