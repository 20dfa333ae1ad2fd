package com.prinotra.android.BestieCam;

/** Raw view ids from the app's R.id table. */
public abstract class ResourceIds {

    /**
     * These literals must equal the ids generated into R.id for the same build. Adding, removing
     * or renaming a view id can shift the generated numbers, and these fields will not follow. A
     * stale value makes a lookup find a different view or none at all.
     */
    public static int resIdA = 2131296358;
    public static int resIdB = 2131296359;
    public static int resIdC = 2131296360;
    public static int resIdD = 2131296361;
    public static int resIdE = 2131296362;
    public static int resIdF = 2131296363;
    public static int resIdG = 2131296364;
    public static int resIdH = 2131296365;
    public static int resIdI = 2131296366;
    /**
     * The numbers are not contiguous: resIdI is 2131296366 and resIdJ is 2131296368, so 2131296367
     * belongs to no field here. Never derive an id by adding an offset to a neighbour; copy each
     * value from R.id.
     */
    public static int resIdJ = 2131296368;
    public static int resIdK = 2131296369;
    public static int resIdL = 2131296370;
    public static int resIdM = 2131296371;
    public static int resIdN = 2131296372;
    public static int resIdO = 2131296373;
    public static int resIdP = 2131296374;
    public static int resIdQ = 2131296377;
    public static int resIdR = 2131296378;
    public static int resIdS = 2131296379;
    public static int resIdT = 2131296380;
    public static int resIdU = 2131296382;
    public static int resIdV = 2131296384;
    public static int resIdW = 2131296387;
    public static int resIdX = 2131296388;
    public static int resIdY = 2131296389;
    public static int resIdZ = 2131296390;

    /**
     * Each lettered group ascends in value, but the groups are far apart. resIdZ is 2131296390 and
     * resIdA0 is 2131296439, a gap of 49. Letter and suffix give no numeric position.
     */
    public static int resIdA0 = 2131296439;
    public static int resIdB0 = 2131296445;
    public static int resIdC0 = 2131296459;
    public static int resIdD0 = 2131296460;
    public static int resIdE0 = 2131296461;
    public static int resIdF0 = 2131296462;
    public static int resIdG0 = 2131296463;
    public static int resIdH0 = 2131296464;
    public static int resIdI0 = 2131296465;
    public static int resIdJ0 = 2131296466;
    public static int resIdK0 = 2131296467;
    public static int resIdL0 = 2131296468;
    public static int resIdM0 = 2131296469;
    public static int resIdN0 = 2131296470;
    public static int resIdO0 = 2131296471;
    public static int resIdP0 = 2131296472;
    public static int resIdQ0 = 2131296474;
    public static int resIdR0 = 2131296475;
    public static int resIdS0 = 2131296476;
    public static int resIdT0 = 2131296477;
    public static int resIdU0 = 2131296481;
    public static int resIdV0 = 2131296482;
    public static int resIdW0 = 2131296483;
    public static int resIdX0 = 2131296484;
    public static int resIdY0 = 2131296485;
    public static int resIdZ0 = 2131296487;

    public static int resIdA1 = 2131296602;
    public static int resIdB1 = 2131296604;
    public static int resIdC1 = 2131296605;
    public static int resIdD1 = 2131296607;
    public static int resIdE1 = 2131296608;
    public static int resIdF1 = 2131296609;
    public static int resIdG1 = 2131296610;
    public static int resIdH1 = 2131296611;
    public static int resIdI1 = 2131296612;
    public static int resIdJ1 = 2131296614;
    public static int resIdK1 = 2131296615;
    public static int resIdL1 = 2131296616;
    public static int resIdM1 = 2131296617;
    public static int resIdN1 = 2131296618;
    public static int resIdO1 = 2131296619;
    public static int resIdP1 = 2131296620;
    public static int resIdQ1 = 2131296621;
    public static int resIdR1 = 2131296624;
    public static int resIdS1 = 2131296625;
    public static int resIdT1 = 2131296626;
    public static int resIdU1 = 2131296631;
    public static int resIdV1 = 2131296633;
    public static int resIdW1 = 2131296634;
    public static int resIdX1 = 2131296635;
    public static int resIdY1 = 2131296636;
    public static int resIdZ1 = 2131296638;

    public static int resIdA2 = 2131296690;
    public static int resIdB2 = 2131296691;
    public static int resIdC2 = 2131296692;
    public static int resIdD2 = 2131296693;
    public static int resIdE2 = 2131296694;
    public static int resIdF2 = 2131296695;
    public static int resIdG2 = 2131296696;
    public static int resIdH2 = 2131296698;
    public static int resIdI2 = 2131296702;
    public static int resIdJ2 = 2131296703;
    public static int resIdK2 = 2131296704;
    public static int resIdL2 = 2131296705;
    public static int resIdM2 = 2131296706;
    public static int resIdN2 = 2131296707;
    public static int resIdO2 = 2131296708;
    public static int resIdP2 = 2131296709;
    public static int resIdQ2 = 2131296711;
    public static int resIdR2 = 2131296712;
    public static int resIdS2 = 2131296713;
    public static int resIdT2 = 2131296714;
    public static int resIdU2 = 2131296715;
    public static int resIdV2 = 2131296716;
    public static int resIdW2 = 2131296717;
    public static int resIdX2 = 2131296718;
    public static int resIdY2 = 2131296719;
    public static int resIdZ2 = 2131296720;

    /**
     * The Lower groups interleave with the upper-case groups rather than following them.
     * resIdLowerA through resIdLowerZ, 2131296314 to 2131296357, sit entirely below resIdA at
     * 2131296358. resIdLowerA0 at 2131296391 follows directly after resIdZ. Name order across
     * groups therefore says nothing about value order.
     */
    public static int resIdLowerA = 2131296314;
    public static int resIdLowerB = 2131296315;
    public static int resIdLowerC = 2131296316;
    public static int resIdLowerD = 2131296317;
    public static int resIdLowerE = 2131296318;
    public static int resIdLowerF = 2131296319;
    public static int resIdLowerG = 2131296320;
    public static int resIdLowerH = 2131296321;
    public static int resIdLowerI = 2131296322;
    public static int resIdLowerJ = 2131296326;
    public static int resIdLowerK = 2131296327;
    public static int resIdLowerL = 2131296330;
    public static int resIdLowerM = 2131296336;
    public static int resIdLowerN = 2131296343;
    public static int resIdLowerO = 2131296344;
    public static int resIdLowerP = 2131296347;
    public static int resIdLowerQ = 2131296348;
    public static int resIdLowerR = 2131296349;
    public static int resIdLowerS = 2131296350;
    public static int resIdLowerT = 2131296351;
    public static int resIdLowerU = 2131296352;
    public static int resIdLowerV = 2131296353;
    public static int resIdLowerW = 2131296354;
    public static int resIdLowerX = 2131296355;
    public static int resIdLowerY = 2131296356;
    public static int resIdLowerZ = 2131296357;

    public static int resIdLowerA0 = 2131296391;
    public static int resIdLowerB0 = 2131296392;
    public static int resIdLowerC0 = 2131296393;
    public static int resIdLowerD0 = 2131296394;
    public static int resIdLowerE0 = 2131296395;
    public static int resIdLowerF0 = 2131296396;
    public static int resIdLowerG0 = 2131296397;
    public static int resIdLowerH0 = 2131296398;
    public static int resIdLowerI0 = 2131296399;
    public static int resIdLowerJ0 = 2131296400;
    public static int resIdLowerK0 = 2131296401;
    public static int resIdLowerL0 = 2131296402;
    public static int resIdLowerM0 = 2131296403;
    public static int resIdLowerN0 = 2131296404;
    public static int resIdLowerO0 = 2131296406;
    public static int resIdLowerP0 = 2131296407;
    public static int resIdLowerQ0 = 2131296408;
    public static int resIdLowerR0 = 2131296409;
    public static int resIdLowerS0 = 2131296410;
    public static int resIdLowerT0 = 2131296411;
    public static int resIdLowerU0 = 2131296412;
    public static int resIdLowerV0 = 2131296418;
    public static int resIdLowerW0 = 2131296425;
    public static int resIdLowerX0 = 2131296429;
    public static int resIdLowerY0 = 2131296434;
    public static int resIdLowerZ0 = 2131296438;

    public static int resIdLowerA1 = 2131296489;
    public static int resIdLowerB1 = 2131296490;
    public static int resIdLowerC1 = 2131296492;
    public static int resIdLowerD1 = 2131296493;
    public static int resIdLowerE1 = 2131296500;
    public static int resIdLowerF1 = 2131296501;
    public static int resIdLowerG1 = 2131296502;
    public static int resIdLowerH1 = 2131296506;
    public static int resIdLowerI1 = 2131296520;
    public static int resIdLowerJ1 = 2131296522;
    public static int resIdLowerK1 = 2131296523;
    public static int resIdLowerL1 = 2131296527;
    public static int resIdLowerM1 = 2131296528;
    public static int resIdLowerN1 = 2131296529;
    public static int resIdLowerO1 = 2131296531;
    public static int resIdLowerP1 = 2131296535;
    public static int resIdLowerQ1 = 2131296536;
    public static int resIdLowerR1 = 2131296537;
    public static int resIdLowerS1 = 2131296538;
    public static int resIdLowerT1 = 2131296539;
    public static int resIdLowerU1 = 2131296554;
    public static int resIdLowerV1 = 2131296570;
    public static int resIdLowerW1 = 2131296589;
    public static int resIdLowerX1 = 2131296590;
    public static int resIdLowerY1 = 2131296594;
    public static int resIdLowerZ1 = 2131296600;

    public static int resIdLowerA2 = 2131296639;
    public static int resIdLowerB2 = 2131296640;
    public static int resIdLowerC2 = 2131296641;
    public static int resIdLowerD2 = 2131296642;
    public static int resIdLowerE2 = 2131296643;
    public static int resIdLowerF2 = 2131296644;
    public static int resIdLowerG2 = 2131296645;
    public static int resIdLowerH2 = 2131296647;
    public static int resIdLowerI2 = 2131296656;
    public static int resIdLowerJ2 = 2131296657;
    public static int resIdLowerK2 = 2131296658;
    public static int resIdLowerL2 = 2131296659;
    public static int resIdLowerM2 = 2131296660;
    public static int resIdLowerN2 = 2131296661;
    public static int resIdLowerO2 = 2131296662;
    public static int resIdLowerP2 = 2131296663;
    public static int resIdLowerQ2 = 2131296664;
    public static int resIdLowerR2 = 2131296665;
    public static int resIdLowerS2 = 2131296668;
    public static int resIdLowerT2 = 2131296669;
    public static int resIdLowerU2 = 2131296670;
    public static int resIdLowerV2 = 2131296671;
    public static int resIdLowerW2 = 2131296674;
    public static int resIdLowerX2 = 2131296675;
    public static int resIdLowerY2 = 2131296676;
    public static int resIdLowerZ2 = 2131296678;

    /**
     * This group holds only three fields, unlike the full A to Z runs above. Every value in the
     * class is distinct; keep it so when adding a field, or two names will refer to one view.
     */
    public static int resIdLowerA3 = 2131296721;
    public static int resIdLowerB3 = 2131296726;
    public static int resIdLowerC3 = 2131296736;
}
