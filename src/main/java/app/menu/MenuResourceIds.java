/*
 * Holds int id constants in letter-named groups (resX, resX0, resLowerX, resLowerX0, resLowerX1),
 * then a shortcut label id and label and secondary label ids for numbered actions. Every field is
 * a public static final int set from a literal, so Java treats each as a compile-time constant and
 * copies its value into any class that reads it; a changed value reaches callers only when they
 * are recompiled. The class has no state and no methods, and nothing here links a letter-named id
 * to an action-named one.
 */
package app.menu;

public final class MenuResourceIds {

    /**
     * Each letter has a resX id and a resX0 id, but the distance between them is not the same for
     * every letter (53 for A, 57 for U), so one cannot be computed from the other and each must be
     * read by name.
     */
    public static final int resA = 2131887599;
    public static final int resA0 = 2131887652;

    public static final int resLowerA = 2131887570;
    public static final int resLowerA0 = 2131887626;
    public static final int resLowerA1 = 2131887682;

    public static final int resB = 2131887600;
    public static final int resB0 = 2131887653;

    /**
     * Declaration order does not follow value order here: resLowerB0 comes before resLowerB.
     * Static final literals have no initialisation order between them, so this has no effect.
     */
    public static final int resLowerB0 = 2131887627;
    public static final int resLowerB = 2131887571;
    public static final int resLowerB1 = 2131887683;

    public static final int resC = 2131887601;
    public static final int resC0 = 2131887654;

    public static final int resLowerC = 2131887572;
    public static final int resLowerC0 = 2131887628;
    public static final int resLowerC1 = 2131887684;

    public static final int resD = 2131887602;
    public static final int resD0 = 2131887655;

    public static final int resLowerD = 2131887573;
    public static final int resLowerD0 = 2131887629;
    public static final int resLowerD1 = 2131887685;

    public static final int resE = 2131887603;
    public static final int resE0 = 2131887656;

    /**
     * resLowerE is two above resLowerD, not one. The resLowerX run also skips a value after N and
     * after U, so adding a letter offset to resLowerA does not give the right id for later
     * letters.
     */
    public static final int resLowerE = 2131887575;
    public static final int resLowerE0 = 2131887630;
    public static final int resLowerE1 = 2131887686;

    public static final int resF = 2131887604;
    public static final int resF0 = 2131887657;

    public static final int resLowerF = 2131887576;
    public static final int resLowerF0 = 2131887631;
    public static final int resLowerF1 = 2131887687;

    public static final int resG = 2131887605;
    public static final int resG0 = 2131887658;

    public static final int resLowerG = 2131887577;
    public static final int resLowerG0 = 2131887632;
    /**
     * resLowerG1 is two above resLowerF1 (2131887687 to 2131887689), breaking the step of one that
     * the other resLowerX1 values keep.
     */
    public static final int resLowerG1 = 2131887689;

    public static final int resH = 2131887606;
    public static final int resH0 = 2131887659;

    public static final int resLowerH = 2131887578;
    public static final int resLowerH0 = 2131887633;
    public static final int resLowerH1 = 2131887690;

    public static final int resI = 2131887607;
    public static final int resI0 = 2131887660;

    public static final int resLowerI = 2131887579;
    public static final int resLowerI0 = 2131887634;
    public static final int resLowerI1 = 2131887691;

    public static final int resJ = 2131887608;
    public static final int resJ0 = 2131887661;

    public static final int resLowerJ = 2131887580;
    public static final int resLowerJ0 = 2131887635;
    public static final int resLowerJ1 = 2131887692;

    public static final int resK = 2131887609;
    public static final int resK0 = 2131887662;

    public static final int resLowerK = 2131887581;
    public static final int resLowerK0 = 2131887636;
    public static final int resLowerK1 = 2131887693;

    public static final int resL = 2131887610;
    public static final int resL0 = 2131887663;

    public static final int resLowerL = 2131887582;
    public static final int resLowerL0 = 2131887637;
    public static final int resLowerL1 = 2131887694;

    public static final int resM = 2131887611;
    public static final int resM0 = 2131887664;

    public static final int resLowerM = 2131887583;
    public static final int resLowerM0 = 2131887638;
    public static final int resLowerM1 = 2131887695;

    public static final int resN = 2131887612;
    public static final int resN0 = 2131887665;

    public static final int resLowerN = 2131887584;
    public static final int resLowerN0 = 2131887639;
    public static final int resLowerN1 = 2131887696;

    public static final int resO = 2131887613;
    public static final int resO0 = 2131887666;

    public static final int resLowerO = 2131887586;
    public static final int resLowerO0 = 2131887640;
    public static final int resLowerO1 = 2131887697;

    public static final int resP = 2131887614;
    /**
     * resP0 is five above resO0 (2131887666 to 2131887671), so past the letter O the resX0 values
     * are not a fixed offset from resA0.
     */
    public static final int resP0 = 2131887671;

    public static final int resLowerP = 2131887587;
    public static final int resLowerP0 = 2131887641;
    public static final int resLowerP1 = 2131887698;

    /**
     * From Q on, letters have no resLowerX1 id, so code that reads all five ids for every letter
     * would not compile for Q to Z.
     */
    public static final int resQ = 2131887615;
    public static final int resQ0 = 2131887672;

    public static final int resLowerQ = 2131887588;
    public static final int resLowerQ0 = 2131887642;

    public static final int resR = 2131887616;
    public static final int resR0 = 2131887673;

    public static final int resLowerR = 2131887589;
    public static final int resLowerR0 = 2131887643;

    public static final int resS = 2131887617;
    public static final int resS0 = 2131887674;

    public static final int resLowerS = 2131887590;
    public static final int resLowerS0 = 2131887644;

    public static final int resT = 2131887618;
    public static final int resT0 = 2131887675;

    public static final int resLowerT = 2131887591;
    public static final int resLowerT0 = 2131887645;

    public static final int resU = 2131887619;
    public static final int resU0 = 2131887676;

    public static final int resLowerU = 2131887592;
    public static final int resLowerU0 = 2131887646;

    /**
     * resV is two above resU while the neighbouring letters step by one, and resLowerV also skips
     * a value after resLowerU.
     */
    public static final int resV = 2131887621;
    public static final int resV0 = 2131887677;

    public static final int resLowerV = 2131887594;
    public static final int resLowerV0 = 2131887647;

    public static final int resW = 2131887622;
    public static final int resW0 = 2131887678;

    public static final int resLowerW = 2131887595;
    public static final int resLowerW0 = 2131887648;

    public static final int resX = 2131887623;
    public static final int resX0 = 2131887679;

    public static final int resLowerX = 2131887596;
    public static final int resLowerX0 = 2131887649;

    public static final int resY = 2131887624;
    public static final int resY0 = 2131887680;

    public static final int resLowerY = 2131887597;
    public static final int resLowerY0 = 2131887650;

    public static final int resZ = 2131887625;
    public static final int resZ0 = 2131887681;

    /**
     * The runs sit next to each other: resLowerZ (…598) is just below resA (…599), resZ (…625)
     * just below resLowerA0 (…626), resLowerZ0 (…651) just below resA0 (…652), and resZ0 (…681)
     * just below resLowerA1 (…682).
     */
    public static final int resLowerZ = 2131887598;
    public static final int resLowerZ0 = 2131887651;

    /**
     * The names that MenuService's resources table reads. The code's only menu label ids are the
     * letter-named ones above, with nothing tying an action to a letter, so each of these is
     * Resources.ID_NULL: the table hands out no label, shortcut or secondary label of its own.
     */
    public static final int shortcutLabel = 0;
    /**
     * Two constants are declared on each line, and all of them hold 0. No code can tell two
     * actions apart by these ids, and no more than one of them can appear as a case label in a
     * single switch, because duplicate case values do not compile.
     */
    public static final int action0Label = 0, action0SecondaryLabel = 0;
    public static final int action1Label = 0, action1SecondaryLabel = 0;
    public static final int action2Label = 0, action2SecondaryLabel = 0;
    public static final int action3Label = 0, action3SecondaryLabel = 0;
    public static final int action4Label = 0, action4SecondaryLabel = 0;
    public static final int action5Label = 0, action5SecondaryLabel = 0;
    public static final int action6Label = 0, action6SecondaryLabel = 0;
    public static final int action7Label = 0, action7SecondaryLabel = 0;
    public static final int action8Label = 0, action8SecondaryLabel = 0;
    public static final int action9Label = 0, action9SecondaryLabel = 0;
    public static final int action10Label = 0, action10SecondaryLabel = 0;
    public static final int action11Label = 0, action11SecondaryLabel = 0;
    public static final int action12Label = 0, action12SecondaryLabel = 0;
    public static final int action13Label = 0, action13SecondaryLabel = 0;
    public static final int action14Label = 0, action14SecondaryLabel = 0;
    /**
     * action61 sits between action14 and action15, and later lines run 48, 49, 42, and so on.
     * Declaration order is not numeric order, and not every number from 0 to 74 has a field, so a
     * lookup by number must check that a name exists.
     */
    public static final int action61Label = 0, action61SecondaryLabel = 0;
    public static final int action15Label = 0, action15SecondaryLabel = 0;
    public static final int action58Label = 0, action58SecondaryLabel = 0;
    public static final int action16Label = 0, action16SecondaryLabel = 0;
    public static final int action17Label = 0, action17SecondaryLabel = 0;
    public static final int action18Label = 0, action18SecondaryLabel = 0;
    public static final int action19Label = 0, action19SecondaryLabel = 0;
    public static final int action20Label = 0, action20SecondaryLabel = 0;
    public static final int action21Label = 0, action21SecondaryLabel = 0;
    public static final int action22Label = 0, action22SecondaryLabel = 0;
    public static final int action23Label = 0, action23SecondaryLabel = 0;
    public static final int action24Label = 0, action24SecondaryLabel = 0;
    public static final int action25Label = 0, action25SecondaryLabel = 0;
    public static final int action26Label = 0, action26SecondaryLabel = 0;
    public static final int action27Label = 0, action27SecondaryLabel = 0;
    public static final int action28Label = 0, action28SecondaryLabel = 0;
    public static final int action29Label = 0, action29SecondaryLabel = 0;
    public static final int action30Label = 0, action30SecondaryLabel = 0;
    public static final int action31Label = 0, action31SecondaryLabel = 0;
    public static final int action32Label = 0, action32SecondaryLabel = 0;
    public static final int action33Label = 0, action33SecondaryLabel = 0;
    public static final int action34Label = 0, action34SecondaryLabel = 0;
    public static final int action35Label = 0, action35SecondaryLabel = 0;
    public static final int action36Label = 0, action36SecondaryLabel = 0;
    public static final int action37Label = 0, action37SecondaryLabel = 0;
    public static final int action38Label = 0, action38SecondaryLabel = 0;
    public static final int action39Label = 0, action39SecondaryLabel = 0;
    public static final int action40Label = 0, action40SecondaryLabel = 0;
    public static final int action41Label = 0, action41SecondaryLabel = 0;
    public static final int action48Label = 0, action48SecondaryLabel = 0;
    public static final int action49Label = 0, action49SecondaryLabel = 0;
    public static final int action42Label = 0, action42SecondaryLabel = 0;
    public static final int action43Label = 0, action43SecondaryLabel = 0;
    public static final int action44Label = 0, action44SecondaryLabel = 0;
    public static final int action50Label = 0, action50SecondaryLabel = 0;
    public static final int action57Label = 0, action57SecondaryLabel = 0;
    public static final int action64Label = 0, action64SecondaryLabel = 0;
    public static final int action53Label = 0, action53SecondaryLabel = 0;
    public static final int action54Label = 0, action54SecondaryLabel = 0;
    public static final int action55Label = 0, action55SecondaryLabel = 0;
    public static final int action56Label = 0, action56SecondaryLabel = 0;
    public static final int action62Label = 0, action62SecondaryLabel = 0;
    public static final int action65Label = 0, action65SecondaryLabel = 0;
    public static final int action63Label = 0, action63SecondaryLabel = 0;
    /**
     * Each action is declared as a Label and SecondaryLabel pair on one line; a new action keeps
     * that pairing.
     */
    public static final int action74Label = 0, action74SecondaryLabel = 0;
}
