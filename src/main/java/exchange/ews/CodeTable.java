/*
 * Holds a fixed table of MAPI property tags as shared constants, each a PropertyTag built from one
 * number whose upper 16 bits are the property ID and lower 16 bits the property type, the same
 * digits the PROP_ name spells in hexadecimal. The JVM creates every tag once, when the class is
 * first initialized, and other code then reads the static final fields directly; there are no
 * methods and nothing is changed after that. The first part declares one field per tag, with some
 * numbers repeated as separate objects under _2 or _3 suffixes. The last part gives readable
 * aliases that point at those same objects.
 */
package exchange.ews;

/**
 * Static fields initialize in the order they are written, so each alias at the bottom must stay
 * below the PROP_ field it names. Moving an alias above its target makes the compiler reject it as
 * an illegal forward reference. Adding a tag needs only a new field here, and the number must be
 * the name's hex value.
 */
public class CodeTable {
	/**
	 * The long argument is the name's hex digits read as one number: 0x00010003 is 1 × 65536 + 3 =
	 * 65539. The upper half, 0x0001, is the ID and the lower half, 0x0003, is MAPI's 32-bit
	 * integer type. Nothing in this class checks that name and number agree, so when adding a tag
	 * compute both from the same hex.
	 */
	public static final PropertyTag PROP_00010003 = new PropertyTag(65539L);

	/**
	 * Type 0x000B is MAPI's boolean. The number is 2 × 65536 + 11 = 131083, the 11 being 0x0B, so
	 * every boolean tag in this table ends in the ID times 65536 plus 11.
	 */
	public static final PropertyTag PROP_0002000B = new PropertyTag(131083L);

	/**
	 * Type 0x0102 is binary, a byte array. 0x0102 is 258, so this value is 3 × 65536 + 258 =
	 * 196866, and each binary tag below is its ID times 65536 plus that same 258.
	 */
	public static final PropertyTag PROP_00030102 = new PropertyTag(196866L);

	/**
	 * Type 0x001F marks a Unicode string: 4 × 65536 + 31 = 262175. String tags therefore always
	 * end in the ID times 65536 plus 31.
	 */
	public static final PropertyTag PROP_0004001F = new PropertyTag(262175L);

	public static final PropertyTag PROP_0005000B = new PropertyTag(327691L);

	public static final PropertyTag PROP_00060102 = new PropertyTag(393474L);

	public static final PropertyTag PROP_00070102 = new PropertyTag(459010L);

	public static final PropertyTag PROP_0008001F = new PropertyTag(524319L);

	public static final PropertyTag PROP_00090003 = new PropertyTag(589827L);

	public static final PropertyTag PROP_000A000B = new PropertyTag(655371L);

	public static final PropertyTag PROP_000B0102 = new PropertyTag(721154L);

	public static final PropertyTag PROP_000C0102 = new PropertyTag(786690L);

	public static final PropertyTag PROP_000D000B = new PropertyTag(851979L);

	public static final PropertyTag PROP_000E0102 = new PropertyTag(917762L);

	/**
	 * Type 0x0040 is MAPI's system time, a FILETIME-style 64-bit timestamp. 0x000F is 15, so 15 ×
	 * 65536 + 64 = 983104.
	 */
	public static final PropertyTag PROP_000F0040 = new PropertyTag(983104L);

	public static final PropertyTag PROP_00100040 = new PropertyTag(1048640L);

	public static final PropertyTag PROP_00110003 = new PropertyTag(1114115L);

	public static final PropertyTag PROP_0012000B = new PropertyTag(1179659L);

	public static final PropertyTag PROP_00130102 = new PropertyTag(1245442L);

	public static final PropertyTag PROP_0014000B = new PropertyTag(1310731L);

	public static final PropertyTag PROP_00150040 = new PropertyTag(1376320L);

	public static final PropertyTag PROP_0016000B = new PropertyTag(1441803L);

	public static final PropertyTag PROP_00170003 = new PropertyTag(1507331L);

	public static final PropertyTag PROP_00180102 = new PropertyTag(1573122L);

	public static final PropertyTag PROP_00190040 = new PropertyTag(1638464L);

	public static final PropertyTag PROP_001A001F = new PropertyTag(1703967L);

	public static final PropertyTag PROP_001B0102 = new PropertyTag(1769730L);

	/**
	 * The run skips IDs 0x001C and 0x001D and resumes at 0x001E, which is 30. So 30 × 65536 + 258
	 * = 1966338 for this binary tag.
	 */
	public static final PropertyTag PROP_001E0102 = new PropertyTag(1966338L);

	public static final PropertyTag PROP_001F0102 = new PropertyTag(2031874L);

	public static final PropertyTag PROP_00200102 = new PropertyTag(2097410L);

	public static final PropertyTag PROP_00210102 = new PropertyTag(2162946L);

	public static final PropertyTag PROP_00220102 = new PropertyTag(2228482L);

	public static final PropertyTag PROP_0023000B = new PropertyTag(2293771L);

	public static final PropertyTag PROP_00240102 = new PropertyTag(2359554L);

	public static final PropertyTag PROP_00250102 = new PropertyTag(2425090L);

	public static final PropertyTag PROP_00260003 = new PropertyTag(2490371L);

	public static final PropertyTag PROP_00270102 = new PropertyTag(2556162L);

	public static final PropertyTag PROP_0028000B = new PropertyTag(2621451L);

	public static final PropertyTag PROP_0029000B = new PropertyTag(2686987L);

	public static final PropertyTag PROP_002A0040 = new PropertyTag(2752576L);

	public static final PropertyTag PROP_002B000B = new PropertyTag(2818059L);

	public static final PropertyTag PROP_002C0102 = new PropertyTag(2883842L);

	public static final PropertyTag PROP_002D0102 = new PropertyTag(2949378L);

	public static final PropertyTag PROP_002E0003 = new PropertyTag(3014659L);

	public static final PropertyTag PROP_002F001F = new PropertyTag(3080223L);

	public static final PropertyTag PROP_00300040 = new PropertyTag(3145792L);

	public static final PropertyTag PROP_00310102 = new PropertyTag(3211522L);

	public static final PropertyTag PROP_00320040 = new PropertyTag(3276864L);

	public static final PropertyTag PROP_0033000B = new PropertyTag(3342347L);

	public static final PropertyTag PROP_00340003 = new PropertyTag(3407875L);

	public static final PropertyTag PROP_0035000B = new PropertyTag(3473419L);

	public static final PropertyTag PROP_00360003 = new PropertyTag(3538947L);

	public static final PropertyTag PROP_0037001F = new PropertyTag(3604511L);

	public static final PropertyTag PROP_00380102 = new PropertyTag(3670274L);

	public static final PropertyTag PROP_00390040 = new PropertyTag(3735616L);

	public static final PropertyTag PROP_003A001F = new PropertyTag(3801119L);

	public static final PropertyTag PROP_003B0102 = new PropertyTag(3866882L);

	public static final PropertyTag PROP_003C0102 = new PropertyTag(3932418L);

	public static final PropertyTag PROP_003D001F = new PropertyTag(3997727L);

	public static final PropertyTag PROP_003E0003 = new PropertyTag(4063235L);

	public static final PropertyTag PROP_003F0102 = new PropertyTag(4129026L);

	public static final PropertyTag PROP_0040001F = new PropertyTag(4194335L);

	public static final PropertyTag PROP_00410102 = new PropertyTag(4260098L);

	public static final PropertyTag PROP_0042001F = new PropertyTag(4325407L);

	public static final PropertyTag PROP_00430102 = new PropertyTag(4391170L);

	public static final PropertyTag PROP_0044001F = new PropertyTag(4456479L);

	public static final PropertyTag PROP_00450102 = new PropertyTag(4522242L);

	public static final PropertyTag PROP_00460102 = new PropertyTag(4587778L);

	/**
	 * This is the first of three fields holding the number 4653314, which is 0x47 = 71, and 71 ×
	 * 65536 + 258 = 4653314. The next two repeat it.
	 */
	public static final PropertyTag PROP_00470102 = new PropertyTag(4653314L);

	/**
	 * This is a second object built from the same 4653314 as PROP_00470102. Each field is its own
	 * new PropertyTag, so an == test between them is false. Whether equals treats them as one tag
	 * depends on PropertyTag.
	 */
	public static final PropertyTag PROP_00470102_2 = new PropertyTag(4653314L);

	/**
	 * This is a third separate object for 4653314. The suffix only keeps the field name unique,
	 * which Java requires within one class; the tag number is unchanged.
	 */
	public static final PropertyTag PROP_00470102_3 = new PropertyTag(4653314L);

	public static final PropertyTag PROP_00480040 = new PropertyTag(4718656L);

	public static final PropertyTag PROP_0049001F = new PropertyTag(4784159L);

	public static final PropertyTag PROP_004A000B = new PropertyTag(4849675L);

	public static final PropertyTag PROP_004B001F = new PropertyTag(4915231L);

	public static final PropertyTag PROP_004C0102 = new PropertyTag(4980994L);

	public static final PropertyTag PROP_004D001F = new PropertyTag(5046303L);

	public static final PropertyTag PROP_004E0040 = new PropertyTag(5111872L);

	public static final PropertyTag PROP_004F0102 = new PropertyTag(5177602L);

	public static final PropertyTag PROP_0050001F = new PropertyTag(5242911L);

	public static final PropertyTag PROP_00510102 = new PropertyTag(5308674L);

	public static final PropertyTag PROP_00520102 = new PropertyTag(5374210L);

	public static final PropertyTag PROP_00530102 = new PropertyTag(5439746L);

	public static final PropertyTag PROP_00540102 = new PropertyTag(5505282L);

	public static final PropertyTag PROP_00550040 = new PropertyTag(5570624L);

	public static final PropertyTag PROP_00560102 = new PropertyTag(5636354L);

	public static final PropertyTag PROP_0057000B = new PropertyTag(5701643L);

	public static final PropertyTag PROP_0058000B = new PropertyTag(5767179L);

	public static final PropertyTag PROP_0059000B = new PropertyTag(5832715L);

	public static final PropertyTag PROP_005A001F = new PropertyTag(5898271L);

	public static final PropertyTag PROP_005B0102 = new PropertyTag(5964034L);

	public static final PropertyTag PROP_005C0102 = new PropertyTag(6029570L);

	public static final PropertyTag PROP_005D001F = new PropertyTag(6094879L);

	public static final PropertyTag PROP_005E0102 = new PropertyTag(6160642L);

	public static final PropertyTag PROP_005F0102 = new PropertyTag(6226178L);

	public static final PropertyTag PROP_00600040 = new PropertyTag(6291520L);

	public static final PropertyTag PROP_00610040 = new PropertyTag(6357056L);

	public static final PropertyTag PROP_00620003 = new PropertyTag(6422531L);

	public static final PropertyTag PROP_0063000B = new PropertyTag(6488075L);

	public static final PropertyTag PROP_0064001F = new PropertyTag(6553631L);

	public static final PropertyTag PROP_0065001F = new PropertyTag(6619167L);

	public static final PropertyTag PROP_0066001F = new PropertyTag(6684703L);

	public static final PropertyTag PROP_0067001F = new PropertyTag(6750239L);

	public static final PropertyTag PROP_0068001F = new PropertyTag(6815775L);

	public static final PropertyTag PROP_0069001F = new PropertyTag(6881311L);

	/**
	 * After 0x0069 the list resumes at 0x0070, so IDs 0x006A through 0x006F have no field. 0x0070
	 * is 112, and 112 × 65536 + 31 = 7340063 for this string tag.
	 */
	public static final PropertyTag PROP_0070001F = new PropertyTag(7340063L);

	public static final PropertyTag PROP_00710102 = new PropertyTag(7405826L);

	public static final PropertyTag PROP_0072001F = new PropertyTag(7471135L);

	public static final PropertyTag PROP_0073001F = new PropertyTag(7536671L);

	public static final PropertyTag PROP_0074001F = new PropertyTag(7602207L);

	public static final PropertyTag PROP_0075001F = new PropertyTag(7667743L);

	public static final PropertyTag PROP_0076001F = new PropertyTag(7733279L);

	public static final PropertyTag PROP_0077001F = new PropertyTag(7798815L);

	public static final PropertyTag PROP_0078001F = new PropertyTag(7864351L);

	public static final PropertyTag PROP_0079001F = new PropertyTag(7929887L);

	public static final PropertyTag PROP_007A001F = new PropertyTag(7995423L);

	public static final PropertyTag PROP_007B001F = new PropertyTag(8060959L);

	public static final PropertyTag PROP_007C001F = new PropertyTag(8126495L);

	public static final PropertyTag PROP_007D001F = new PropertyTag(8192031L);

	public static final PropertyTag PROP_007E0102 = new PropertyTag(8257794L);

	public static final PropertyTag PROP_007F0102 = new PropertyTag(8323330L);

	/**
	 * The ID range jumps here from 0x007F to 0x0C00. 0x0C00 is 3072, and 3072 × 65536 + 258 =
	 * 201326850. From this point the values are in the hundreds of millions, because the ID's high
	 * byte is no longer zero.
	 */
	public static final PropertyTag PROP_0C000102 = new PropertyTag(201326850L);

	public static final PropertyTag PROP_0C010003 = new PropertyTag(201392131L);

	public static final PropertyTag PROP_0C02000B = new PropertyTag(201457675L);

	public static final PropertyTag PROP_0C030102 = new PropertyTag(201523458L);

	public static final PropertyTag PROP_0C040003 = new PropertyTag(201588739L);

	public static final PropertyTag PROP_0C050003 = new PropertyTag(201654275L);

	public static final PropertyTag PROP_0C06000B = new PropertyTag(201719819L);

	public static final PropertyTag PROP_0C070003 = new PropertyTag(201785347L);

	public static final PropertyTag PROP_0C08000B = new PropertyTag(201850891L);

	public static final PropertyTag PROP_0C090102 = new PropertyTag(201916674L);

	public static final PropertyTag PROP_0C0A000B = new PropertyTag(201981963L);

	public static final PropertyTag PROP_0C0B0003 = new PropertyTag(202047491L);

	public static final PropertyTag PROP_0C0C0003 = new PropertyTag(202113027L);

	public static final PropertyTag PROP_0C0D0102 = new PropertyTag(202178818L);

	public static final PropertyTag PROP_0C0E000B = new PropertyTag(202244107L);

	public static final PropertyTag PROP_0C0F000B = new PropertyTag(202309643L);

	public static final PropertyTag PROP_0C100102 = new PropertyTag(202375426L);

	public static final PropertyTag PROP_0C110102 = new PropertyTag(202440962L);

	public static final PropertyTag PROP_0C12000B = new PropertyTag(202506251L);

	public static final PropertyTag PROP_0C130102 = new PropertyTag(202572034L);

	/**
	 * This is the first string tag of the 0x0C range. 0x0C14 is 3092, and 3092 × 65536 + 31 =
	 * 202637343.
	 */
	public static final PropertyTag PROP_0C14001F = new PropertyTag(202637343L);

	public static final PropertyTag PROP_0C150003 = new PropertyTag(202702851L);

	public static final PropertyTag PROP_0C160003 = new PropertyTag(202768387L);

	public static final PropertyTag PROP_0C17000B = new PropertyTag(202833931L);

	public static final PropertyTag PROP_0C180003 = new PropertyTag(202899459L);

	public static final PropertyTag PROP_0C190102 = new PropertyTag(202965250L);

	public static final PropertyTag PROP_0C1A001F = new PropertyTag(203030559L);

	public static final PropertyTag PROP_0C1B001F = new PropertyTag(203096095L);

	public static final PropertyTag PROP_0C1C0003 = new PropertyTag(203161603L);

	public static final PropertyTag PROP_0C1D0102 = new PropertyTag(203227394L);

	public static final PropertyTag PROP_0C1E001F = new PropertyTag(203292703L);

	public static final PropertyTag PROP_0C1F001F = new PropertyTag(203358239L);

	/**
	 * Type 0x0014 is MAPI's 64-bit integer. 0x0E00 is 3584, so 3584 × 65536 + 20 = 234881044. Code
	 * reading a 0x0014 tag gets a long-sized value, not the int that the 0x0003 tags carry.
	 */
	public static final PropertyTag PROP_0E000014 = new PropertyTag(234881044L);

	public static final PropertyTag PROP_0E01000B = new PropertyTag(234946571L);

	public static final PropertyTag PROP_0E02001F = new PropertyTag(235012127L);

	public static final PropertyTag PROP_0E03001F = new PropertyTag(235077663L);

	public static final PropertyTag PROP_0E04001F = new PropertyTag(235143199L);

	public static final PropertyTag PROP_0E05001F = new PropertyTag(235208735L);

	public static final PropertyTag PROP_0E060040 = new PropertyTag(235274304L);

	public static final PropertyTag PROP_0E070003 = new PropertyTag(235339779L);

	/**
	 * ID 0x0E08 is declared twice, with two types. This 32-bit form is 3592 × 65536 + 3 =
	 * 235405315. CONTENT_SIZE and itemSizeTag both point at this object.
	 */
	public static final PropertyTag PROP_0E080003 = new PropertyTag(235405315L);

	/**
	 * This is the 64-bit form of ID 0x0E08: 235405312 + 20 = 235405332. It is 17 above the
	 * previous field, exactly 0x14 − 0x03, because only the type half differs. SIZE points here,
	 * so SIZE and CONTENT_SIZE name different tags that share one ID.
	 */
	public static final PropertyTag PROP_0E080014 = new PropertyTag(235405332L);

	public static final PropertyTag PROP_0E090102 = new PropertyTag(235471106L);

	public static final PropertyTag PROP_0E0A0102 = new PropertyTag(235536642L);

	public static final PropertyTag PROP_0E0C000B = new PropertyTag(235667467L);

	public static final PropertyTag PROP_0E0D0102 = new PropertyTag(235733250L);

	public static final PropertyTag PROP_0E0E000B = new PropertyTag(235798539L);

	public static final PropertyTag PROP_0E0F000B = new PropertyTag(235864075L);

	public static final PropertyTag PROP_0E100003 = new PropertyTag(235929603L);

	public static final PropertyTag PROP_0E110003 = new PropertyTag(235995139L);

	/**
	 * Type 0x000D is MAPI's object type. 0x0E12 is 3602, and 3602 × 65536 + 13 = 236060685.
	 */
	public static final PropertyTag PROP_0E12000D = new PropertyTag(236060685L);

	public static final PropertyTag PROP_0E13000D = new PropertyTag(236126221L);

	public static final PropertyTag PROP_0E140003 = new PropertyTag(236191747L);

	public static final PropertyTag PROP_0E150003 = new PropertyTag(236257283L);

	public static final PropertyTag PROP_0E160003 = new PropertyTag(236322819L);

	public static final PropertyTag PROP_0E170003 = new PropertyTag(236388355L);

	public static final PropertyTag PROP_0E180003 = new PropertyTag(236453891L);

	public static final PropertyTag PROP_0E190014 = new PropertyTag(236519444L);

	public static final PropertyTag PROP_0E1A0014 = new PropertyTag(236584980L);

	public static final PropertyTag PROP_0E1B000B = new PropertyTag(236650507L);

	public static final PropertyTag PROP_0E1C0003 = new PropertyTag(236716035L);

	public static final PropertyTag PROP_0E1D001F = new PropertyTag(236781599L);

	public static final PropertyTag PROP_0E1F000B = new PropertyTag(236912651L);

	public static final PropertyTag PROP_0E200003 = new PropertyTag(236978179L);

	public static final PropertyTag PROP_0E210003 = new PropertyTag(237043715L);

	public static final PropertyTag PROP_0E22000B = new PropertyTag(237109259L);

	public static final PropertyTag PROP_0E230003 = new PropertyTag(237174787L);

	public static final PropertyTag PROP_0E24001F = new PropertyTag(237240351L);

	public static final PropertyTag PROP_0E250102 = new PropertyTag(237306114L);

	public static final PropertyTag PROP_0E260102 = new PropertyTag(237371650L);

	public static final PropertyTag PROP_0E270102 = new PropertyTag(237437186L);

	/**
	 * The list jumps from 0x0E27 to 0x0E58. 0x0E58 is 3672, and 3672 × 65536 + 258 = 240648450.
	 */
	public static final PropertyTag PROP_0E580102 = new PropertyTag(240648450L);

	public static final PropertyTag PROP_0E590102 = new PropertyTag(240713986L);

	/**
	 * Type 0x0048 is MAPI's CLSID, a 16-byte GUID. 0x0E5E is 3678, so 3678 × 65536 + 72 =
	 * 241041480. This is one of the few tags in the table with that type.
	 */
	public static final PropertyTag PROP_0E5E0048 = new PropertyTag(241041480L);

	public static final PropertyTag PROP_0E620003 = new PropertyTag(241303555L);

	public static final PropertyTag PROP_0E63000B = new PropertyTag(241369099L);

	public static final PropertyTag PROP_0E640003 = new PropertyTag(241434627L);

	public static final PropertyTag PROP_0E650003 = new PropertyTag(241500163L);

	public static final PropertyTag PROP_0E670040 = new PropertyTag(241631296L);

	public static final PropertyTag PROP_0E680102 = new PropertyTag(241697026L);

	public static final PropertyTag PROP_0E7A0003 = new PropertyTag(242876419L);

	public static final PropertyTag PROP_0E970102 = new PropertyTag(244777218L);

	/**
	 * This field opens the 0x0FF4–0x0FFF run. 0x0FF4 is 4084, and 4084 × 65536 + 3 = 267649027.
	 */
	public static final PropertyTag PROP_0FF40003 = new PropertyTag(267649027L);

	public static final PropertyTag PROP_0FF50003 = new PropertyTag(267714563L);

	public static final PropertyTag PROP_0FF60102 = new PropertyTag(267780354L);

	public static final PropertyTag PROP_0FF70003 = new PropertyTag(267845635L);

	public static final PropertyTag PROP_0FF80102 = new PropertyTag(267911426L);

	public static final PropertyTag PROP_0FF90102 = new PropertyTag(267976962L);

	public static final PropertyTag PROP_0FFA0102 = new PropertyTag(268042498L);

	public static final PropertyTag PROP_0FFB0102 = new PropertyTag(268108034L);

	public static final PropertyTag PROP_0FFC0102 = new PropertyTag(268173570L);

	public static final PropertyTag PROP_0FFD0102 = new PropertyTag(268239106L);

	public static final PropertyTag PROP_0FFE0003 = new PropertyTag(268304387L);

	/**
	 * The number here is 0x0FFF = 4095, and 4095 × 65536 + 258 = 268370178. itemIdTag points at
	 * this object.
	 */
	public static final PropertyTag PROP_0FFF0102 = new PropertyTag(268370178L);

	/**
	 * This is a second object for 268370178, and itemEntryIdTag points at it. So itemIdTag ==
	 * itemEntryIdTag is false, even though both carry the same tag number.
	 */
	public static final PropertyTag PROP_0FFF0102_2 = new PropertyTag(268370178L);

	/**
	 * 0x1000 is 4096, and 4096 × 65536 is exactly 2^28 = 268435456. Adding 31 for the string type
	 * gives 268435487. itemTextTag aliases this field.
	 */
	public static final PropertyTag PROP_1000001F = new PropertyTag(268435487L);

	public static final PropertyTag PROP_1001001F = new PropertyTag(268501023L);

	public static final PropertyTag PROP_10020102 = new PropertyTag(268566786L);

	public static final PropertyTag PROP_10030102 = new PropertyTag(268632322L);

	public static final PropertyTag PROP_10040102 = new PropertyTag(268697858L);

	public static final PropertyTag PROP_10060003 = new PropertyTag(268828675L);

	public static final PropertyTag PROP_10070003 = new PropertyTag(268894211L);

	public static final PropertyTag PROP_1008001F = new PropertyTag(268959775L);

	public static final PropertyTag PROP_10090102 = new PropertyTag(269025538L);

	/**
	 * 0x1010 follows 0x1009 directly. In hex this skips 0x100A through 0x100F, which is easy to
	 * misread as the next decimal step. 4112 × 65536 + 3 = 269484035.
	 */
	public static final PropertyTag PROP_10100003 = new PropertyTag(269484035L);

	public static final PropertyTag PROP_10110003 = new PropertyTag(269549571L);

	public static final PropertyTag PROP_10120102 = new PropertyTag(269615362L);

	public static final PropertyTag PROP_10130102 = new PropertyTag(269680898L);

	/**
	 * This opens the 0x1030 string run: 4144 × 65536 + 31 = 271581215.
	 */
	public static final PropertyTag PROP_1030001F = new PropertyTag(271581215L);

	public static final PropertyTag PROP_1031001F = new PropertyTag(271646751L);

	public static final PropertyTag PROP_1032001F = new PropertyTag(271712287L);

	public static final PropertyTag PROP_1033001F = new PropertyTag(271777823L);

	public static final PropertyTag PROP_10340003 = new PropertyTag(271843331L);

	public static final PropertyTag PROP_1035001F = new PropertyTag(271908895L);

	public static final PropertyTag PROP_1036001F = new PropertyTag(271974431L);

	public static final PropertyTag PROP_1037001F = new PropertyTag(272039967L);

	public static final PropertyTag PROP_1038001F = new PropertyTag(272105503L);

	public static final PropertyTag PROP_1039001F = new PropertyTag(272171039L);

	public static final PropertyTag PROP_103A001F = new PropertyTag(272236575L);

	public static final PropertyTag PROP_103B0102 = new PropertyTag(272302338L);

	public static final PropertyTag PROP_103C001F = new PropertyTag(272367647L);

	public static final PropertyTag PROP_103D0102 = new PropertyTag(272433410L);

	public static final PropertyTag PROP_103E001F = new PropertyTag(272498719L);

	public static final PropertyTag PROP_103F0102 = new PropertyTag(272564482L);

	public static final PropertyTag PROP_1040001F = new PropertyTag(272629791L);

	public static final PropertyTag PROP_1041001F = new PropertyTag(272695327L);

	public static final PropertyTag PROP_1042001F = new PropertyTag(272760863L);

	public static final PropertyTag PROP_1043001F = new PropertyTag(272826399L);

	public static final PropertyTag PROP_1044001F = new PropertyTag(272891935L);

	public static final PropertyTag PROP_1045001F = new PropertyTag(272957471L);

	/**
	 * 0x1080 is 4224, so 4224 × 65536 + 3 = 276824067. The next field's number reappears much
	 * later as PROP_10810003_2.
	 */
	public static final PropertyTag PROP_10800003 = new PropertyTag(276824067L);

	/**
	 * The number is 4225 × 65536 + 3 = 276889603. A separate object with this same number is
	 * declared among the 0x3FFx fields.
	 */
	public static final PropertyTag PROP_10810003 = new PropertyTag(276889603L);

	public static final PropertyTag PROP_10820040 = new PropertyTag(276955200L);

	/**
	 * FLAGGED and isFlaggedTag both point at this object. 0x1090 is 4240, so 4240 × 65536 + 3 =
	 * 277872643.
	 */
	public static final PropertyTag PROP_10900003 = new PropertyTag(277872643L);

	/**
	 * This field and the next break the ascending order, because 0x1095 comes before 0x1091.
	 * hasFlagTag points here: 4245 × 65536 + 3 = 278200323. Declaration order sets only the order
	 * of initialization, not any value.
	 */
	public static final PropertyTag PROP_10950003 = new PropertyTag(278200323L);

	/**
	 * 0x1091 is 4241, and 4241 × 65536 + 64 = 277938240, a time tag. It is smaller than the field
	 * just above it despite coming after it.
	 */
	public static final PropertyTag PROP_10910040 = new PropertyTag(277938240L);

	/**
	 * The 0x10C0 run starts here: 4288 × 65536 + 258 = 281018626.
	 */
	public static final PropertyTag PROP_10C00102 = new PropertyTag(281018626L);

	public static final PropertyTag PROP_10C10003 = new PropertyTag(281083907L);

	public static final PropertyTag PROP_10C20102 = new PropertyTag(281149698L);

	public static final PropertyTag PROP_10C30040 = new PropertyTag(281215040L);

	public static final PropertyTag PROP_10C40040 = new PropertyTag(281280576L);

	public static final PropertyTag PROP_10C50040 = new PropertyTag(281346112L);

	public static final PropertyTag PROP_10C6001F = new PropertyTag(281411615L);

	public static final PropertyTag PROP_10C70003 = new PropertyTag(281477123L);

	public static final PropertyTag PROP_10C80102 = new PropertyTag(281542914L);

	public static final PropertyTag PROP_10CA0040 = new PropertyTag(281673792L);

	public static final PropertyTag PROP_10F1001F = new PropertyTag(284229663L);

	public static final PropertyTag PROP_10F2000B = new PropertyTag(284295179L);

	public static final PropertyTag PROP_10F3001F = new PropertyTag(284360735L);

	/**
	 * HIDDEN and IS_HIDDEN both point at this boolean object. 0x10F4 is 4340, so 4340 × 65536 + 11
	 * = 284426251.
	 */
	public static final PropertyTag PROP_10F4000B = new PropertyTag(284426251L);

	public static final PropertyTag PROP_10F5000B = new PropertyTag(284491787L);

	public static final PropertyTag PROP_10F6000B = new PropertyTag(284557323L);

	/**
	 * 0x1100 is 4352, and 4352 × 65536 + 258 = 285212930. The next field, 0x1101, is the last ID
	 * below the jump to 0x3000.
	 */
	public static final PropertyTag PROP_11000102 = new PropertyTag(285212930L);

	public static final PropertyTag PROP_11010102 = new PropertyTag(285278466L);

	/**
	 * The ID range moves to 0x3000, which is 12288. 12288 × 65536 + 3 = 805306371.
	 */
	public static final PropertyTag PROP_30000003 = new PropertyTag(805306371L);

	public static final PropertyTag PROP_3001001F = new PropertyTag(805371935L);

	public static final PropertyTag PROP_3002001F = new PropertyTag(805437471L);

	public static final PropertyTag PROP_3003001F = new PropertyTag(805503007L);

	/**
	 * COMMENT, commentTag and DESCRIPTION all point at this one object, so == holds among all
	 * three. The number is 12292 × 65536 + 31 = 805568543.
	 */
	public static final PropertyTag PROP_3004001F = new PropertyTag(805568543L);

	public static final PropertyTag PROP_30050003 = new PropertyTag(805634051L);

	public static final PropertyTag PROP_3006001F = new PropertyTag(805699615L);

	/**
	 * CREATED_DATE points at this time tag: 0x3007 is 12295, and 12295 × 65536 + 64 = 805765184.
	 */
	public static final PropertyTag PROP_30070040 = new PropertyTag(805765184L);

	/**
	 * Three aliases share this object: LAST_MODIFIED_DATE, lastModifiedTimeTag and
	 * itemLastModifiedTag. The number is 12296 × 65536 + 64 = 805830720.
	 */
	public static final PropertyTag PROP_30080040 = new PropertyTag(805830720L);

	public static final PropertyTag PROP_30090003 = new PropertyTag(805896195L);

	public static final PropertyTag PROP_300A001F = new PropertyTag(805961759L);

	public static final PropertyTag PROP_300B0102 = new PropertyTag(806027522L);

	public static final PropertyTag PROP_300C0102 = new PropertyTag(806093058L);

	public static final PropertyTag PROP_300D0003 = new PropertyTag(806158339L);

	/**
	 * The 0x3301 run starts here: 13057 × 65536 + 31 = 855703583.
	 */
	public static final PropertyTag PROP_3301001F = new PropertyTag(855703583L);

	public static final PropertyTag PROP_33020048 = new PropertyTag(855769160L);

	public static final PropertyTag PROP_3303001F = new PropertyTag(855834655L);

	public static final PropertyTag PROP_3304001F = new PropertyTag(855900191L);

	public static final PropertyTag PROP_3305001F = new PropertyTag(855965727L);

	/**
	 * Type 0x1003 is the 32-bit integer type 0x0003 with MAPI's multi-value bit 0x1000 set, so the
	 * property holds a list of integers. 0x3306 is 13062, and 13062 × 65536 + 4099 = 856035331.
	 */
	public static final PropertyTag PROP_33061003 = new PropertyTag(856035331L);

	public static final PropertyTag PROP_3307000B = new PropertyTag(856096779L);

	public static final PropertyTag PROP_3308001F = new PropertyTag(856162335L);

	public static final PropertyTag PROP_33090048 = new PropertyTag(856227912L);

	public static final PropertyTag PROP_330A0003 = new PropertyTag(856293379L);

	/**
	 * 0x3400 is 13312, so 13312 × 65536 + 11 = 872415243, a boolean tag.
	 */
	public static final PropertyTag PROP_3400000B = new PropertyTag(872415243L);

	public static final PropertyTag PROP_340D0003 = new PropertyTag(873267203L);

	public static final PropertyTag PROP_340E0003 = new PropertyTag(873332739L);

	public static final PropertyTag PROP_34100102 = new PropertyTag(873464066L);

	public static final PropertyTag PROP_34110102 = new PropertyTag(873529602L);

	public static final PropertyTag PROP_34120102 = new PropertyTag(873595138L);

	public static final PropertyTag PROP_34130102 = new PropertyTag(873660674L);

	public static final PropertyTag PROP_34140102 = new PropertyTag(873726210L);

	public static final PropertyTag PROP_3415000D = new PropertyTag(873791501L);

	/**
	 * 0x35DF is 13791, and 13791 × 65536 + 3 = 903806979. The run that follows up to 0x35E7 is all
	 * binary.
	 */
	public static final PropertyTag PROP_35DF0003 = new PropertyTag(903806979L);

	public static final PropertyTag PROP_35E00102 = new PropertyTag(903872770L);

	public static final PropertyTag PROP_35E20102 = new PropertyTag(904003842L);

	public static final PropertyTag PROP_35E30102 = new PropertyTag(904069378L);

	public static final PropertyTag PROP_35E40102 = new PropertyTag(904134914L);

	public static final PropertyTag PROP_35E50102 = new PropertyTag(904200450L);

	public static final PropertyTag PROP_35E60102 = new PropertyTag(904265986L);

	public static final PropertyTag PROP_35E70102 = new PropertyTag(904331522L);

	public static final PropertyTag PROP_36000003 = new PropertyTag(905969667L);

	public static final PropertyTag PROP_36010003 = new PropertyTag(906035203L);

	/**
	 * ITEM_COUNT points here: 13826 × 65536 + 3 = 906100739.
	 */
	public static final PropertyTag PROP_36020003 = new PropertyTag(906100739L);

	/**
	 * UNREAD_COUNT and UNREAD both point at this object. The number is 13827 × 65536 + 3 =
	 * 906166275.
	 */
	public static final PropertyTag PROP_36030003 = new PropertyTag(906166275L);

	public static final PropertyTag PROP_3604000D = new PropertyTag(906231821L);

	public static final PropertyTag PROP_3605000D = new PropertyTag(906297357L);

	public static final PropertyTag PROP_3607000D = new PropertyTag(906428429L);

	public static final PropertyTag PROP_3609000B = new PropertyTag(906559499L);

	/**
	 * HAS_CHILDREN points at this boolean: 13834 × 65536 + 11 = 906625035.
	 */
	public static final PropertyTag PROP_360A000B = new PropertyTag(906625035L);

	public static final PropertyTag PROP_360B0003 = new PropertyTag(906690563L);

	public static final PropertyTag PROP_360C001F = new PropertyTag(906756127L);

	/**
	 * This is another multi-valued integer tag. 0x360D is 13837, and 13837 × 65536 + 4099 =
	 * 906825731.
	 */
	public static final PropertyTag PROP_360D1003 = new PropertyTag(906825731L);

	public static final PropertyTag PROP_360E000D = new PropertyTag(906887181L);

	public static final PropertyTag PROP_360F000D = new PropertyTag(906952717L);

	public static final PropertyTag PROP_3610000D = new PropertyTag(907018253L);

	public static final PropertyTag PROP_36110102 = new PropertyTag(907084034L);

	public static final PropertyTag PROP_36120102 = new PropertyTag(907149570L);

	public static final PropertyTag PROP_3613001F = new PropertyTag(907214879L);

	/**
	 * This is a 64-bit integer tag: 13844 × 65536 + 20 = 907280404.
	 */
	public static final PropertyTag PROP_36140014 = new PropertyTag(907280404L);

	public static final PropertyTag PROP_36150102 = new PropertyTag(907346178L);

	public static final PropertyTag PROP_36160102 = new PropertyTag(907411714L);

	public static final PropertyTag PROP_36170003 = new PropertyTag(907476995L);

	public static final PropertyTag PROP_361C0102 = new PropertyTag(907804930L);

	public static final PropertyTag PROP_36D00102 = new PropertyTag(919601410L);

	public static final PropertyTag PROP_36D10102 = new PropertyTag(919666946L);

	public static final PropertyTag PROP_36D20102 = new PropertyTag(919732482L);

	public static final PropertyTag PROP_36D30102 = new PropertyTag(919798018L);

	public static final PropertyTag PROP_36D40102 = new PropertyTag(919863554L);

	public static final PropertyTag PROP_36D50102 = new PropertyTag(919929090L);

	public static final PropertyTag PROP_36D60102 = new PropertyTag(919994626L);

	public static final PropertyTag PROP_36D70102 = new PropertyTag(920060162L);

	/**
	 * Type 0x1102 is binary with the multi-value bit set, so the property holds a list of byte
	 * arrays. 0x36D8 is 14040, and 14040 × 65536 + 4354 = 920129794.
	 */
	public static final PropertyTag PROP_36D81102 = new PropertyTag(920129794L);

	public static final PropertyTag PROP_36DF0102 = new PropertyTag(920584450L);

	public static final PropertyTag PROP_36E00102 = new PropertyTag(920649986L);

	public static final PropertyTag PROP_36E10003 = new PropertyTag(920715267L);

	public static final PropertyTag PROP_36E41102 = new PropertyTag(920916226L);

	public static final PropertyTag PROP_36E5001F = new PropertyTag(920977439L);

	public static final PropertyTag PROP_36E6001F = new PropertyTag(921042975L);

	public static final PropertyTag PROP_36E9000B = new PropertyTag(921239563L);

	public static final PropertyTag PROP_36EC0003 = new PropertyTag(921436163L);

	public static final PropertyTag PROP_36EE0003 = new PropertyTag(921567235L);

	public static final PropertyTag PROP_37000102 = new PropertyTag(922747138L);

	/**
	 * ID 0x3701 is declared with two types, object here and binary next. The numbers 922812429 and
	 * 922812674 are 245 apart, which is 258 − 13.
	 */
	public static final PropertyTag PROP_3701000D = new PropertyTag(922812429L);

	public static final PropertyTag PROP_37010102 = new PropertyTag(922812674L);

	public static final PropertyTag PROP_37020102 = new PropertyTag(922878210L);

	public static final PropertyTag PROP_3703001F = new PropertyTag(922943519L);

	public static final PropertyTag PROP_3704001F = new PropertyTag(923009055L);

	public static final PropertyTag PROP_37050003 = new PropertyTag(923074563L);

	public static final PropertyTag PROP_3707001F = new PropertyTag(923205663L);

	public static final PropertyTag PROP_3708001F = new PropertyTag(923271199L);

	public static final PropertyTag PROP_37090102 = new PropertyTag(923336962L);

	public static final PropertyTag PROP_370A0102 = new PropertyTag(923402498L);

	public static final PropertyTag PROP_370B0003 = new PropertyTag(923467779L);

	public static final PropertyTag PROP_370C001F = new PropertyTag(923533343L);

	public static final PropertyTag PROP_370D001F = new PropertyTag(923598879L);

	public static final PropertyTag PROP_370E001F = new PropertyTag(923664415L);

	public static final PropertyTag PROP_370F0102 = new PropertyTag(923730178L);

	public static final PropertyTag PROP_3712001F = new PropertyTag(923926559L);

	public static final PropertyTag PROP_3713001F = new PropertyTag(923992095L);

	public static final PropertyTag PROP_37140003 = new PropertyTag(924057603L);

	public static final PropertyTag PROP_3716001F = new PropertyTag(924188703L);

	/**
	 * 0x3880 is 14464, and 14464 × 65536 + 258 = 947912962.
	 */
	public static final PropertyTag PROP_38800102 = new PropertyTag(947912962L);

	public static final PropertyTag PROP_39000003 = new PropertyTag(956301315L);

	public static final PropertyTag PROP_39020102 = new PropertyTag(956432642L);

	public static final PropertyTag PROP_39040102 = new PropertyTag(956563714L);

	public static final PropertyTag PROP_39FE001F = new PropertyTag(972947487L);

	public static final PropertyTag PROP_39FF001F = new PropertyTag(973013023L);

	/**
	 * This is a second object for 973013023, which is 14847 × 65536 + 31. It is equal in number to
	 * PROP_39FF001F but is a distinct instance.
	 */
	public static final PropertyTag PROP_39FF001F_2 = new PropertyTag(973013023L);

	/**
	 * The 0x3A00 run starts here: 14848 × 65536 + 31 = 973078559. Several IDs in this run are
	 * repeated under _2 names.
	 */
	public static final PropertyTag PROP_3A00001F = new PropertyTag(973078559L);

	public static final PropertyTag PROP_3A010102 = new PropertyTag(973144322L);

	public static final PropertyTag PROP_3A02001F = new PropertyTag(973209631L);

	public static final PropertyTag PROP_3A03000B = new PropertyTag(973275147L);

	public static final PropertyTag PROP_3A04000B = new PropertyTag(973340683L);

	public static final PropertyTag PROP_3A05001F = new PropertyTag(973406239L);

	public static final PropertyTag PROP_3A06001F = new PropertyTag(973471775L);

	public static final PropertyTag PROP_3A07001F = new PropertyTag(973537311L);

	public static final PropertyTag PROP_3A08001F = new PropertyTag(973602847L);

	/**
	 * This is a duplicate of the 0x3A08 string tag as a new object. Code that gathers these
	 * constants and compares them with == sees two entries for one tag number.
	 */
	public static final PropertyTag PROP_3A08001F_2 = new PropertyTag(973602847L);

	public static final PropertyTag PROP_3A09001F = new PropertyTag(973668383L);

	public static final PropertyTag PROP_3A0A001F = new PropertyTag(973733919L);

	public static final PropertyTag PROP_3A0B001F = new PropertyTag(973799455L);

	public static final PropertyTag PROP_3A0C001F = new PropertyTag(973864991L);

	public static final PropertyTag PROP_3A0D001F = new PropertyTag(973930527L);

	public static final PropertyTag PROP_3A0E000B = new PropertyTag(973996043L);

	public static final PropertyTag PROP_3A0F001F = new PropertyTag(974061599L);

	public static final PropertyTag PROP_3A10001F = new PropertyTag(974127135L);

	public static final PropertyTag PROP_3A11001F = new PropertyTag(974192671L);

	public static final PropertyTag PROP_3A120102 = new PropertyTag(974258434L);

	public static final PropertyTag PROP_3A13001F = new PropertyTag(974323743L);

	public static final PropertyTag PROP_3A140102 = new PropertyTag(974389506L);

	public static final PropertyTag PROP_3A15001F = new PropertyTag(974454815L);

	public static final PropertyTag PROP_3A16001F = new PropertyTag(974520351L);

	public static final PropertyTag PROP_3A17001F = new PropertyTag(974585887L);

	public static final PropertyTag PROP_3A18001F = new PropertyTag(974651423L);

	public static final PropertyTag PROP_3A19001F = new PropertyTag(974716959L);

	public static final PropertyTag PROP_3A1A001F = new PropertyTag(974782495L);

	public static final PropertyTag PROP_3A1B001F = new PropertyTag(974848031L);

	/**
	 * From here through 0x3A2B many _2 fields repeat the field just before them with an equal
	 * number. 0x3A1B gives 14875 × 65536 + 31 = 974848031 for both.
	 */
	public static final PropertyTag PROP_3A1B001F_2 = new PropertyTag(974848031L);

	public static final PropertyTag PROP_3A1C001F = new PropertyTag(974913567L);

	public static final PropertyTag PROP_3A1C001F_2 = new PropertyTag(974913567L);

	public static final PropertyTag PROP_3A1D001F = new PropertyTag(974979103L);

	public static final PropertyTag PROP_3A1E001F = new PropertyTag(975044639L);

	public static final PropertyTag PROP_3A1F001F = new PropertyTag(975110175L);

	public static final PropertyTag PROP_3A20001F = new PropertyTag(975175711L);

	public static final PropertyTag PROP_3A21001F = new PropertyTag(975241247L);

	public static final PropertyTag PROP_3A21001F_2 = new PropertyTag(975241247L);

	public static final PropertyTag PROP_3A220102 = new PropertyTag(975307010L);

	public static final PropertyTag PROP_3A23001F = new PropertyTag(975372319L);

	public static final PropertyTag PROP_3A24001F = new PropertyTag(975437855L);

	public static final PropertyTag PROP_3A25001F = new PropertyTag(975503391L);

	public static final PropertyTag PROP_3A26001F = new PropertyTag(975568927L);

	public static final PropertyTag PROP_3A26001F_2 = new PropertyTag(975568927L);

	public static final PropertyTag PROP_3A27001F = new PropertyTag(975634463L);

	public static final PropertyTag PROP_3A27001F_2 = new PropertyTag(975634463L);

	public static final PropertyTag PROP_3A28001F = new PropertyTag(975699999L);

	public static final PropertyTag PROP_3A28001F_2 = new PropertyTag(975699999L);

	public static final PropertyTag PROP_3A29001F = new PropertyTag(975765535L);

	public static final PropertyTag PROP_3A29001F_2 = new PropertyTag(975765535L);

	public static final PropertyTag PROP_3A2A001F = new PropertyTag(975831071L);

	public static final PropertyTag PROP_3A2A001F_2 = new PropertyTag(975831071L);

	public static final PropertyTag PROP_3A2B001F = new PropertyTag(975896607L);

	public static final PropertyTag PROP_3A2B001F_2 = new PropertyTag(975896607L);

	public static final PropertyTag PROP_3A2C001F = new PropertyTag(975962143L);

	public static final PropertyTag PROP_3A2D001F = new PropertyTag(976027679L);

	public static final PropertyTag PROP_3A2E001F = new PropertyTag(976093215L);

	public static final PropertyTag PROP_3A2F001F = new PropertyTag(976158751L);

	public static final PropertyTag PROP_3A30001F = new PropertyTag(976224287L);

	/**
	 * 0x3A40 is 14912, and 14912 × 65536 + 11 = 977272843.
	 */
	public static final PropertyTag PROP_3A40000B = new PropertyTag(977272843L);

	public static final PropertyTag PROP_3A410040 = new PropertyTag(977338432L);

	public static final PropertyTag PROP_3A420040 = new PropertyTag(977403968L);

	public static final PropertyTag PROP_3A43001F = new PropertyTag(977469471L);

	public static final PropertyTag PROP_3A44001F = new PropertyTag(977535007L);

	public static final PropertyTag PROP_3A45001F = new PropertyTag(977600543L);

	public static final PropertyTag PROP_3A46001F = new PropertyTag(977666079L);

	public static final PropertyTag PROP_3A47001F = new PropertyTag(977731615L);

	/**
	 * This repeats 0x3A47 with the same 977731615 as the field above, which is 14919 × 65536 + 31.
	 */
	public static final PropertyTag PROP_3A47001F_2 = new PropertyTag(977731615L);

	public static final PropertyTag PROP_3A48001F = new PropertyTag(977797151L);

	public static final PropertyTag PROP_3A49001F = new PropertyTag(977862687L);

	public static final PropertyTag PROP_3A4A001F = new PropertyTag(977928223L);

	public static final PropertyTag PROP_3A4B001F = new PropertyTag(977993759L);

	public static final PropertyTag PROP_3A4C001F = new PropertyTag(978059295L);

	/**
	 * Type 0x0002 is MAPI's 16-bit integer. 0x3A4D is 14925, and 14925 × 65536 + 2 = 978124802. It
	 * is one of three 16-bit fields in the table.
	 */
	public static final PropertyTag PROP_3A4D0002 = new PropertyTag(978124802L);

	public static final PropertyTag PROP_3A4E001F = new PropertyTag(978190367L);

	public static final PropertyTag PROP_3A4F001F = new PropertyTag(978255903L);

	public static final PropertyTag PROP_3A50001F = new PropertyTag(978321439L);

	public static final PropertyTag PROP_3A51001F = new PropertyTag(978386975L);

	public static final PropertyTag PROP_3A520048 = new PropertyTag(978452552L);

	public static final PropertyTag PROP_3A531102 = new PropertyTag(978522370L);

	/**
	 * Type 0x101F is a multi-valued Unicode string: 0x001F with the 0x1000 bit. 0x3A54 is 14932,
	 * and 14932 × 65536 + 4127 = 978587679.
	 */
	public static final PropertyTag PROP_3A54101F = new PropertyTag(978587679L);

	public static final PropertyTag PROP_3A550003 = new PropertyTag(978649091L);

	public static final PropertyTag PROP_3A56101F = new PropertyTag(978718751L);

	public static final PropertyTag PROP_3A57001F = new PropertyTag(978780191L);

	public static final PropertyTag PROP_3A58101F = new PropertyTag(978849823L);

	public static final PropertyTag PROP_3A59001F = new PropertyTag(978911263L);

	public static final PropertyTag PROP_3A5A001F = new PropertyTag(978976799L);

	public static final PropertyTag PROP_3A5B001F = new PropertyTag(979042335L);

	public static final PropertyTag PROP_3A5C001F = new PropertyTag(979107871L);

	public static final PropertyTag PROP_3A5D001F = new PropertyTag(979173407L);

	public static final PropertyTag PROP_3A5E001F = new PropertyTag(979238943L);

	public static final PropertyTag PROP_3A5F001F = new PropertyTag(979304479L);

	public static final PropertyTag PROP_3A60001F = new PropertyTag(979370015L);

	public static final PropertyTag PROP_3A61001F = new PropertyTag(979435551L);

	public static final PropertyTag PROP_3A62001F = new PropertyTag(979501087L);

	public static final PropertyTag PROP_3A63001F = new PropertyTag(979566623L);

	public static final PropertyTag PROP_3A64001F = new PropertyTag(979632159L);

	public static final PropertyTag PROP_3A701102 = new PropertyTag(980422914L);

	public static final PropertyTag PROP_3A710003 = new PropertyTag(980484099L);

	/**
	 * The range jumps to 0x3D00, which is 15616. 15616 × 65536 + 258 = 1023410434.
	 */
	public static final PropertyTag PROP_3D000102 = new PropertyTag(1023410434L);

	public static final PropertyTag PROP_3D010102 = new PropertyTag(1023475970L);

	public static final PropertyTag PROP_3D020102 = new PropertyTag(1023541506L);

	public static final PropertyTag PROP_3D04000B = new PropertyTag(1023672331L);

	public static final PropertyTag PROP_3D051102 = new PropertyTag(1023742210L);

	public static final PropertyTag PROP_3D060102 = new PropertyTag(1023803650L);

	public static final PropertyTag PROP_3D070102 = new PropertyTag(1023869186L);

	public static final PropertyTag PROP_3D080102 = new PropertyTag(1023934722L);

	public static final PropertyTag PROP_3D09001F = new PropertyTag(1024000031L);

	public static final PropertyTag PROP_3D0A001F = new PropertyTag(1024065567L);

	public static final PropertyTag PROP_3D0B001F = new PropertyTag(1024131103L);

	public static final PropertyTag PROP_3D0C0102 = new PropertyTag(1024196866L);

	public static final PropertyTag PROP_3D0D0102 = new PropertyTag(1024262402L);

	public static final PropertyTag PROP_3D0E0102 = new PropertyTag(1024327938L);

	public static final PropertyTag PROP_3D0F101F = new PropertyTag(1024397343L);

	public static final PropertyTag PROP_3D10101F = new PropertyTag(1024462879L);

	public static final PropertyTag PROP_3D110102 = new PropertyTag(1024524546L);

	public static final PropertyTag PROP_3D12001F = new PropertyTag(1024589855L);

	public static final PropertyTag PROP_3D210102 = new PropertyTag(1025573122L);

	/**
	 * 0x3E00 is 15872, and 15872 × 65536 + 31 = 1040187423.
	 */
	public static final PropertyTag PROP_3E00001F = new PropertyTag(1040187423L);

	public static final PropertyTag PROP_3E010102 = new PropertyTag(1040253186L);

	public static final PropertyTag PROP_3E020003 = new PropertyTag(1040318467L);

	public static final PropertyTag PROP_3E030003 = new PropertyTag(1040384003L);

	public static final PropertyTag PROP_3E040003 = new PropertyTag(1040449539L);

	public static final PropertyTag PROP_3E050102 = new PropertyTag(1040515330L);

	public static final PropertyTag PROP_3E060102 = new PropertyTag(1040580866L);

	public static final PropertyTag PROP_3E07001F = new PropertyTag(1040646175L);

	public static final PropertyTag PROP_3E08001F = new PropertyTag(1040711711L);

	public static final PropertyTag PROP_3E09000B = new PropertyTag(1040777227L);

	public static final PropertyTag PROP_3E0A0102 = new PropertyTag(1040843010L);

	public static final PropertyTag PROP_3E0B0003 = new PropertyTag(1040908291L);

	public static final PropertyTag PROP_3E0C001F = new PropertyTag(1040973855L);

	public static final PropertyTag PROP_3E0D000B = new PropertyTag(1041039371L);

	/**
	 * 0x3F00 is 16128, and 16128 × 65536 + 3 = 1056964611.
	 */
	public static final PropertyTag PROP_3F000003 = new PropertyTag(1056964611L);

	public static final PropertyTag PROP_3F010102 = new PropertyTag(1057030402L);

	public static final PropertyTag PROP_3F020003 = new PropertyTag(1057095683L);

	public static final PropertyTag PROP_3F030003 = new PropertyTag(1057161219L);

	public static final PropertyTag PROP_3F040003 = new PropertyTag(1057226755L);

	public static final PropertyTag PROP_3F050003 = new PropertyTag(1057292291L);

	public static final PropertyTag PROP_3F060003 = new PropertyTag(1057357827L);

	public static final PropertyTag PROP_3F070102 = new PropertyTag(1057423618L);

	public static final PropertyTag PROP_3F080003 = new PropertyTag(1057488899L);

	/**
	 * 0x3F80 is 16256, and 16256 × 65536 + 20 = 1065353236, a 64-bit integer tag.
	 */
	public static final PropertyTag PROP_3F800014 = new PropertyTag(1065353236L);

	public static final PropertyTag PROP_3F810014 = new PropertyTag(1065418772L);

	public static final PropertyTag PROP_3F820014 = new PropertyTag(1065484308L);

	public static final PropertyTag PROP_3F830040 = new PropertyTag(1065549888L);

	public static final PropertyTag PROP_3F84001F = new PropertyTag(1065615391L);

	public static final PropertyTag PROP_3F850003 = new PropertyTag(1065680899L);

	public static final PropertyTag PROP_3F860102 = new PropertyTag(1065746690L);

	public static final PropertyTag PROP_3F870003 = new PropertyTag(1065811971L);

	public static final PropertyTag PROP_3F880014 = new PropertyTag(1065877524L);

	public static final PropertyTag PROP_3F8D001F = new PropertyTag(1066205215L);

	public static final PropertyTag PROP_3F8E101F = new PropertyTag(1066274847L);

	public static final PropertyTag PROP_3F8F001F = new PropertyTag(1066336287L);

	/**
	 * This is another 16-bit integer tag: 16272 × 65536 + 2 = 1066401794.
	 */
	public static final PropertyTag PROP_3F900002 = new PropertyTag(1066401794L);

	public static final PropertyTag PROP_3F910102 = new PropertyTag(1066467586L);

	public static final PropertyTag PROP_3F92101F = new PropertyTag(1066536991L);

	public static final PropertyTag PROP_3F93101F = new PropertyTag(1066602527L);

	public static final PropertyTag PROP_3F940102 = new PropertyTag(1066664194L);

	/**
	 * The list jumps from 0x3F94 to 0x3FC9, which is 16329. 16329 × 65536 + 258 = 1070137602.
	 */
	public static final PropertyTag PROP_3FC90102 = new PropertyTag(1070137602L);

	public static final PropertyTag PROP_3FCA0102 = new PropertyTag(1070203138L);

	public static final PropertyTag PROP_3FD00102 = new PropertyTag(1070596354L);

	public static final PropertyTag PROP_3FD10102 = new PropertyTag(1070661890L);

	public static final PropertyTag PROP_3FD20102 = new PropertyTag(1070727426L);

	public static final PropertyTag PROP_3FD30102 = new PropertyTag(1070792962L);

	public static final PropertyTag PROP_3FD40102 = new PropertyTag(1070858498L);

	public static final PropertyTag PROP_3FD50102 = new PropertyTag(1070924034L);

	public static final PropertyTag PROP_3FD60040 = new PropertyTag(1070989376L);

	public static final PropertyTag PROP_3FD8001F = new PropertyTag(1071120415L);

	public static final PropertyTag PROP_3FD9001F = new PropertyTag(1071185951L);

	public static final PropertyTag PROP_3FDA001F = new PropertyTag(1071251487L);

	public static final PropertyTag PROP_3FDB0003 = new PropertyTag(1071316995L);

	public static final PropertyTag PROP_3FDC0102 = new PropertyTag(1071382786L);

	public static final PropertyTag PROP_3FDD0003 = new PropertyTag(1071448067L);

	public static final PropertyTag PROP_3FDE0003 = new PropertyTag(1071513603L);

	public static final PropertyTag PROP_3FDF0003 = new PropertyTag(1071579139L);

	/**
	 * IDs 0x3FE0 and 0x3FE1 each appear as an object tag and as a binary tag. Here 16352 × 65536 +
	 * 13 = 1071644685, and the binary form after it is 245 higher at 1071644930.
	 */
	public static final PropertyTag PROP_3FE0000D = new PropertyTag(1071644685L);

	public static final PropertyTag PROP_3FE00102 = new PropertyTag(1071644930L);

	public static final PropertyTag PROP_3FE1000D = new PropertyTag(1071710221L);

	public static final PropertyTag PROP_3FE10102 = new PropertyTag(1071710466L);

	public static final PropertyTag PROP_3FE20003 = new PropertyTag(1071775747L);

	public static final PropertyTag PROP_3FE3000B = new PropertyTag(1071841291L);

	public static final PropertyTag PROP_3FE4000B = new PropertyTag(1071906827L);

	public static final PropertyTag PROP_3FE5000B = new PropertyTag(1071972363L);

	public static final PropertyTag PROP_3FE6000B = new PropertyTag(1072037899L);

	public static final PropertyTag PROP_3FE70003 = new PropertyTag(1072103427L);

	public static final PropertyTag PROP_3FE8001F = new PropertyTag(1072168991L);

	public static final PropertyTag PROP_3FE90003 = new PropertyTag(1072234499L);

	public static final PropertyTag PROP_3FEA000B = new PropertyTag(1072300043L);

	public static final PropertyTag PROP_3FEB0003 = new PropertyTag(1072365571L);

	public static final PropertyTag PROP_3FEC0003 = new PropertyTag(1072431107L);

	public static final PropertyTag PROP_3FED0003 = new PropertyTag(1072496643L);

	public static final PropertyTag PROP_3FEE0003 = new PropertyTag(1072562179L);

	public static final PropertyTag PROP_3FEF0040 = new PropertyTag(1072627776L);

	public static final PropertyTag PROP_3FF00102 = new PropertyTag(1072693506L);

	public static final PropertyTag PROP_3FF10003 = new PropertyTag(1072758787L);

	public static final PropertyTag PROP_3FF20102 = new PropertyTag(1072824578L);

	public static final PropertyTag PROP_3FF30102 = new PropertyTag(1072890114L);

	public static final PropertyTag PROP_3FF40102 = new PropertyTag(1072955650L);

	public static final PropertyTag PROP_3FF50003 = new PropertyTag(1073020931L);

	public static final PropertyTag PROP_3FF60003 = new PropertyTag(1073086467L);

	public static final PropertyTag PROP_3FF7001F = new PropertyTag(1073152031L);

	public static final PropertyTag PROP_3FF8001F = new PropertyTag(1073217567L);

	public static final PropertyTag PROP_3FF90102 = new PropertyTag(1073283330L);

	/**
	 * This is a second object for 276889603, placed among the 0x3FFx fields rather than next to
	 * PROP_10810003. It shares that field's number, not its identity.
	 */
	public static final PropertyTag PROP_10810003_2 = new PropertyTag(276889603L);

	/**
	 * This repeats PROP_10820040 as a new object: 4226 × 65536 + 64 = 276955200.
	 */
	public static final PropertyTag PROP_10820040_2 = new PropertyTag(276955200L);

	public static final PropertyTag PROP_3FFA001F = new PropertyTag(1073348639L);

	public static final PropertyTag PROP_3FFB0102 = new PropertyTag(1073414402L);

	public static final PropertyTag PROP_3FFC001F = new PropertyTag(1073479711L);

	public static final PropertyTag PROP_3FFD0003 = new PropertyTag(1073545219L);

	public static final PropertyTag PROP_3FFE0102 = new PropertyTag(1073611010L);

	public static final PropertyTag PROP_3FFF000B = new PropertyTag(1073676299L);

	/**
	 * From 0x4000 the values pass 2^30. 16384 × 65536 = 1073741824, and adding 3 gives 1073741827.
	 */
	public static final PropertyTag PROP_40000003 = new PropertyTag(1073741827L);

	public static final PropertyTag PROP_40010003 = new PropertyTag(1073807363L);

	public static final PropertyTag PROP_40020003 = new PropertyTag(1073872899L);

	public static final PropertyTag PROP_40030003 = new PropertyTag(1073938435L);

	public static final PropertyTag PROP_40040003 = new PropertyTag(1074003971L);

	public static final PropertyTag PROP_40050003 = new PropertyTag(1074069507L);

	public static final PropertyTag PROP_40060003 = new PropertyTag(1074135043L);

	public static final PropertyTag PROP_40070003 = new PropertyTag(1074200579L);

	public static final PropertyTag PROP_40090003 = new PropertyTag(1074331651L);

	public static final PropertyTag PROP_400A0003 = new PropertyTag(1074397187L);

	public static final PropertyTag PROP_400B0003 = new PropertyTag(1074462723L);

	public static final PropertyTag PROP_400C0003 = new PropertyTag(1074528259L);

	public static final PropertyTag PROP_400D0003 = new PropertyTag(1074593795L);

	public static final PropertyTag PROP_400E0003 = new PropertyTag(1074659331L);

	public static final PropertyTag PROP_400F0003 = new PropertyTag(1074724867L);

	public static final PropertyTag PROP_40100003 = new PropertyTag(1074790403L);

	public static final PropertyTag PROP_40110102 = new PropertyTag(1074856194L);

	public static final PropertyTag PROP_40120003 = new PropertyTag(1074921475L);

	public static final PropertyTag PROP_40130003 = new PropertyTag(1074987011L);

	public static final PropertyTag PROP_40140003 = new PropertyTag(1075052547L);

	public static final PropertyTag PROP_40150003 = new PropertyTag(1075118083L);

	public static final PropertyTag PROP_40160003 = new PropertyTag(1075183619L);

	public static final PropertyTag PROP_40170003 = new PropertyTag(1075249155L);

	public static final PropertyTag PROP_40190003 = new PropertyTag(1075380227L);

	public static final PropertyTag PROP_401A0003 = new PropertyTag(1075445763L);

	public static final PropertyTag PROP_401B0003 = new PropertyTag(1075511299L);

	public static final PropertyTag PROP_401C0003 = new PropertyTag(1075576835L);

	public static final PropertyTag PROP_401D0003 = new PropertyTag(1075642371L);

	public static final PropertyTag PROP_401E0003 = new PropertyTag(1075707907L);

	public static final PropertyTag PROP_401F0003 = new PropertyTag(1075773443L);

	public static final PropertyTag PROP_40200003 = new PropertyTag(1075838979L);

	public static final PropertyTag PROP_4021000B = new PropertyTag(1075904523L);

	/**
	 * After 0x4021 the list resumes at 0x402C: 16428 × 65536 + 258 = 1076625666.
	 */
	public static final PropertyTag PROP_402C0102 = new PropertyTag(1076625666L);

	public static final PropertyTag PROP_4030001F = new PropertyTag(1076887583L);

	public static final PropertyTag PROP_4031001F = new PropertyTag(1076953119L);

	public static final PropertyTag PROP_4038001F = new PropertyTag(1077411871L);

	public static final PropertyTag PROP_403D001F = new PropertyTag(1077739551L);

	public static final PropertyTag PROP_403E001F = new PropertyTag(1077805087L);

	public static final PropertyTag PROP_40590003 = new PropertyTag(1079574531L);

	public static final PropertyTag PROP_405A0003 = new PropertyTag(1079640067L);

	public static final PropertyTag PROP_405B0003 = new PropertyTag(1079705603L);

	public static final PropertyTag PROP_405C0003 = new PropertyTag(1079771139L);

	public static final PropertyTag PROP_405D0003 = new PropertyTag(1079836675L);

	public static final PropertyTag PROP_40610102 = new PropertyTag(1080099074L);

	public static final PropertyTag PROP_40640102 = new PropertyTag(1080295682L);

	public static final PropertyTag PROP_40650003 = new PropertyTag(1080360963L);

	public static final PropertyTag PROP_40680102 = new PropertyTag(1080557826L);

	public static final PropertyTag PROP_40690102 = new PropertyTag(1080623362L);

	/**
	 * 0x5902 is 22786, and 22786 × 65536 + 3 = 1493303299.
	 */
	public static final PropertyTag PROP_59020003 = new PropertyTag(1493303299L);

	public static final PropertyTag PROP_59090003 = new PropertyTag(1493762051L);

	/**
	 * 0x6001 is 24577, and 24577 × 65536 + 3 = 1610678275.
	 */
	public static final PropertyTag PROP_60010003 = new PropertyTag(1610678275L);

	/**
	 * 0x65A0 is 26016, and 26016 × 65536 + 20 = 1704984596, a 64-bit integer tag.
	 */
	public static final PropertyTag PROP_65A00014 = new PropertyTag(1704984596L);

	public static final PropertyTag PROP_65C20102 = new PropertyTag(1707213058L);

	public static final PropertyTag PROP_65E00102 = new PropertyTag(1709179138L);

	public static final PropertyTag PROP_65E10102 = new PropertyTag(1709244674L);

	public static final PropertyTag PROP_65E20102 = new PropertyTag(1709310210L);

	public static final PropertyTag PROP_65E30102 = new PropertyTag(1709375746L);

	public static final PropertyTag PROP_65E40003 = new PropertyTag(1709441027L);

	public static final PropertyTag PROP_65E5000B = new PropertyTag(1709506571L);

	public static final PropertyTag PROP_65E6000B = new PropertyTag(1709572107L);

	public static final PropertyTag PROP_65E7001F = new PropertyTag(1709637663L);

	public static final PropertyTag PROP_65E8000B = new PropertyTag(1709703179L);

	public static final PropertyTag PROP_65E90003 = new PropertyTag(1709768707L);

	public static final PropertyTag PROP_65EA0003 = new PropertyTag(1709834243L);

	public static final PropertyTag PROP_65EB001F = new PropertyTag(1709899807L);

	public static final PropertyTag PROP_65EC001F = new PropertyTag(1709965343L);

	public static final PropertyTag PROP_65ED0003 = new PropertyTag(1710030851L);

	public static final PropertyTag PROP_65EE0102 = new PropertyTag(1710096642L);

	public static final PropertyTag PROP_65EF0102 = new PropertyTag(1710162178L);

	public static final PropertyTag PROP_65F00102 = new PropertyTag(1710227714L);

	public static final PropertyTag PROP_65F10003 = new PropertyTag(1710292995L);

	public static final PropertyTag PROP_65F20002 = new PropertyTag(1710358530L);

	public static final PropertyTag PROP_65F30003 = new PropertyTag(1710424067L);

	public static final PropertyTag PROP_65F4000B = new PropertyTag(1710489611L);

	public static final PropertyTag PROP_65F50040 = new PropertyTag(1710555200L);

	/**
	 * The 0x66xx run starts here: 26112 × 65536 + 3 = 1711276035.
	 */
	public static final PropertyTag PROP_66000003 = new PropertyTag(1711276035L);

	public static final PropertyTag PROP_66010003 = new PropertyTag(1711341571L);

	public static final PropertyTag PROP_6602001F = new PropertyTag(1711407135L);

	public static final PropertyTag PROP_6603001F = new PropertyTag(1711472671L);

	public static final PropertyTag PROP_66040003 = new PropertyTag(1711538179L);

	public static final PropertyTag PROP_66050003 = new PropertyTag(1711603715L);

	public static final PropertyTag PROP_66060003 = new PropertyTag(1711669251L);

	public static final PropertyTag PROP_6607001F = new PropertyTag(1711734815L);

	public static final PropertyTag PROP_6608001F = new PropertyTag(1711800351L);

	/**
	 * ID 0x6609 is declared as an integer here and as a string next. 1711865859 and 1711865887
	 * differ by 28, which is 31 − 3.
	 */
	public static final PropertyTag PROP_66090003 = new PropertyTag(1711865859L);

	public static final PropertyTag PROP_6609001F = new PropertyTag(1711865887L);

	public static final PropertyTag PROP_660A0003 = new PropertyTag(1711931395L);

	public static final PropertyTag PROP_660B001F = new PropertyTag(1711996959L);

	public static final PropertyTag PROP_660C001F = new PropertyTag(1712062495L);

	public static final PropertyTag PROP_660D0003 = new PropertyTag(1712128003L);

	public static final PropertyTag PROP_660E001F = new PropertyTag(1712193567L);

	public static final PropertyTag PROP_660F001F = new PropertyTag(1712259103L);

	public static final PropertyTag PROP_6610001F = new PropertyTag(1712324639L);

	public static final PropertyTag PROP_66110102 = new PropertyTag(1712390402L);

	public static final PropertyTag PROP_6612001F = new PropertyTag(1712455711L);

	public static final PropertyTag PROP_6613101F = new PropertyTag(1712525343L);

	public static final PropertyTag PROP_6614001F = new PropertyTag(1712586783L);

	public static final PropertyTag PROP_6615001F = new PropertyTag(1712652319L);

	public static final PropertyTag PROP_6616001F = new PropertyTag(1712717855L);

	public static final PropertyTag PROP_6617001F = new PropertyTag(1712783391L);

	/**
	 * ID 0x6618 appears as an integer and as a boolean. Their numbers, 1712848899 and 1712848907,
	 * are 8 apart.
	 */
	public static final PropertyTag PROP_66180003 = new PropertyTag(1712848899L);

	public static final PropertyTag PROP_6618000B = new PropertyTag(1712848907L);

	/**
	 * ID 0x6619 appears as an integer and as binary. 1712914435 and 1712914690 are 255 apart,
	 * which is 258 − 3.
	 */
	public static final PropertyTag PROP_66190003 = new PropertyTag(1712914435L);

	public static final PropertyTag PROP_66190102 = new PropertyTag(1712914690L);

	public static final PropertyTag PROP_661A001F = new PropertyTag(1712979999L);

	public static final PropertyTag PROP_661B0102 = new PropertyTag(1713045762L);

	public static final PropertyTag PROP_661C001F = new PropertyTag(1713111071L);

	public static final PropertyTag PROP_661D000B = new PropertyTag(1713176587L);

	public static final PropertyTag PROP_661E0102 = new PropertyTag(1713242370L);

	public static final PropertyTag PROP_661F0102 = new PropertyTag(1713307906L);

	public static final PropertyTag PROP_66200102 = new PropertyTag(1713373442L);

	public static final PropertyTag PROP_66210102 = new PropertyTag(1713438978L);

	public static final PropertyTag PROP_66220102 = new PropertyTag(1713504514L);

	/**
	 * ID 0x6623 appears as a string and as binary. 1713569823 and 1713570050 are 227 apart, which
	 * is 258 − 31.
	 */
	public static final PropertyTag PROP_6623001F = new PropertyTag(1713569823L);

	public static final PropertyTag PROP_66230102 = new PropertyTag(1713570050L);

	public static final PropertyTag PROP_66240102 = new PropertyTag(1713635586L);

	public static final PropertyTag PROP_66250102 = new PropertyTag(1713701122L);

	public static final PropertyTag PROP_66260102 = new PropertyTag(1713766658L);

	public static final PropertyTag PROP_66270102 = new PropertyTag(1713832194L);

	public static final PropertyTag PROP_66280102 = new PropertyTag(1713897730L);

	public static final PropertyTag PROP_66290102 = new PropertyTag(1713963266L);

	public static final PropertyTag PROP_662A000B = new PropertyTag(1714028555L);

	public static final PropertyTag PROP_662B0102 = new PropertyTag(1714094338L);

	/**
	 * This is one of four consecutive object-type tags. 0x662C is 26156, and 26156 × 65536 + 13 =
	 * 1714159629.
	 */
	public static final PropertyTag PROP_662C000D = new PropertyTag(1714159629L);

	public static final PropertyTag PROP_662D000D = new PropertyTag(1714225165L);

	public static final PropertyTag PROP_662E000D = new PropertyTag(1714290701L);

	public static final PropertyTag PROP_662F000D = new PropertyTag(1714356237L);

	public static final PropertyTag PROP_66300102 = new PropertyTag(1714422018L);

	public static final PropertyTag PROP_66310102 = new PropertyTag(1714487554L);

	public static final PropertyTag PROP_6632000B = new PropertyTag(1714552843L);

	public static final PropertyTag PROP_6634000D = new PropertyTag(1714683917L);

	public static final PropertyTag PROP_6635001F = new PropertyTag(1714749471L);

	public static final PropertyTag PROP_66360102 = new PropertyTag(1714815234L);

	/**
	 * This is a CLSID tag: 26167 × 65536 + 72 = 1714880584.
	 */
	public static final PropertyTag PROP_66370048 = new PropertyTag(1714880584L);

	public static final PropertyTag PROP_66380003 = new PropertyTag(1714946051L);

	public static final PropertyTag PROP_66390003 = new PropertyTag(1715011587L);

	public static final PropertyTag PROP_663A000B = new PropertyTag(1715077131L);

	public static final PropertyTag PROP_663B0102 = new PropertyTag(1715142914L);

	public static final PropertyTag PROP_663C0102 = new PropertyTag(1715208450L);

	public static final PropertyTag PROP_663D0003 = new PropertyTag(1715273731L);

	public static final PropertyTag PROP_663E0003 = new PropertyTag(1715339267L);

	public static final PropertyTag PROP_663F000B = new PropertyTag(1715404811L);

	public static final PropertyTag PROP_66400003 = new PropertyTag(1715470339L);

	public static final PropertyTag PROP_66410003 = new PropertyTag(1715535875L);

	public static final PropertyTag PROP_66420040 = new PropertyTag(1715601472L);

	public static final PropertyTag PROP_66430003 = new PropertyTag(1715666947L);

	public static final PropertyTag PROP_6644001F = new PropertyTag(1715732511L);

	public static final PropertyTag PROP_66450102 = new PropertyTag(1715798274L);

	public static final PropertyTag PROP_66460102 = new PropertyTag(1715863810L);

	public static final PropertyTag PROP_6647000B = new PropertyTag(1715929099L);

	public static final PropertyTag PROP_66480003 = new PropertyTag(1715994627L);

	public static final PropertyTag PROP_66490003 = new PropertyTag(1716060163L);

	public static final PropertyTag PROP_664A000B = new PropertyTag(1716125707L);

	public static final PropertyTag PROP_664B0014 = new PropertyTag(1716191252L);

	public static final PropertyTag PROP_66500003 = new PropertyTag(1716518915L);

	public static final PropertyTag PROP_66510102 = new PropertyTag(1716584706L);

	public static final PropertyTag PROP_66520102 = new PropertyTag(1716650242L);

	public static final PropertyTag PROP_66530003 = new PropertyTag(1716715523L);

	public static final PropertyTag PROP_66540040 = new PropertyTag(1716781120L);

	public static final PropertyTag PROP_66550102 = new PropertyTag(1716846850L);

	public static final PropertyTag PROP_66580003 = new PropertyTag(1717043203L);

	public static final PropertyTag PROP_66590102 = new PropertyTag(1717108994L);

	public static final PropertyTag PROP_665A000B = new PropertyTag(1717174283L);

	public static final PropertyTag PROP_665B001F = new PropertyTag(1717239839L);

	public static final PropertyTag PROP_665C001F = new PropertyTag(1717305375L);

	public static final PropertyTag PROP_665D001F = new PropertyTag(1717370911L);

	public static final PropertyTag PROP_665E0102 = new PropertyTag(1717436674L);

	public static final PropertyTag PROP_665F0040 = new PropertyTag(1717502016L);

	public static final PropertyTag PROP_66600102 = new PropertyTag(1717567746L);

	public static final PropertyTag PROP_66610102 = new PropertyTag(1717633282L);

	public static final PropertyTag PROP_66620003 = new PropertyTag(1717698563L);

	public static final PropertyTag PROP_66630102 = new PropertyTag(1717764354L);

	public static final PropertyTag PROP_6664001F = new PropertyTag(1717829663L);

	public static final PropertyTag PROP_66650102 = new PropertyTag(1717895426L);

	public static final PropertyTag PROP_66660102 = new PropertyTag(1717960962L);

	public static final PropertyTag PROP_66670102 = new PropertyTag(1718026498L);

	public static final PropertyTag PROP_66680102 = new PropertyTag(1718092034L);

	public static final PropertyTag PROP_66690102 = new PropertyTag(1718157570L);

	public static final PropertyTag PROP_666A0102 = new PropertyTag(1718223106L);

	/**
	 * This is a second object for 0x666A0102, with the same 1718223106 as the field above.
	 */
	public static final PropertyTag PROP_666A0102_2 = new PropertyTag(1718223106L);

	public static final PropertyTag PROP_666C000B = new PropertyTag(1718353931L);

	public static final PropertyTag PROP_66700102 = new PropertyTag(1718616322L);

	public static final PropertyTag PROP_66710014 = new PropertyTag(1718681620L);

	public static final PropertyTag PROP_6672001F = new PropertyTag(1718747167L);

	public static final PropertyTag PROP_66730003 = new PropertyTag(1718812675L);

	public static final PropertyTag PROP_66740014 = new PropertyTag(1718878228L);

	public static final PropertyTag PROP_66750102 = new PropertyTag(1718944002L);

	public static final PropertyTag PROP_66760003 = new PropertyTag(1719009283L);

	public static final PropertyTag PROP_66770003 = new PropertyTag(1719074819L);

	public static final PropertyTag PROP_66780003 = new PropertyTag(1719140355L);

	/**
	 * Type 0x00FD is MAPI's restriction type, and this is the only field here with that low word.
	 * 0x6679 is 26233, and 26233 × 65536 + 253 = 1719206141.
	 */
	public static final PropertyTag PROP_667900FD = new PropertyTag(1719206141L);

	public static final PropertyTag PROP_667B001F = new PropertyTag(1719336991L);

	public static final PropertyTag PROP_667C001F = new PropertyTag(1719402527L);

	public static final PropertyTag PROP_667D0003 = new PropertyTag(1719468035L);

	public static final PropertyTag PROP_667F1102 = new PropertyTag(1719603458L);

	/**
	 * Type 0x00FE is MAPI's rule-actions type, and this is the only field here with that low word.
	 * 0x6680 is 26240, and 26240 × 65536 + 254 = 1719664894.
	 */
	public static final PropertyTag PROP_668000FE = new PropertyTag(1719664894L);

	public static final PropertyTag PROP_6681001F = new PropertyTag(1719730207L);

	public static final PropertyTag PROP_6682001F = new PropertyTag(1719795743L);

	public static final PropertyTag PROP_66830003 = new PropertyTag(1719861251L);

	public static final PropertyTag PROP_66840102 = new PropertyTag(1719927042L);

	public static final PropertyTag PROP_66850040 = new PropertyTag(1719992384L);

	public static final PropertyTag PROP_66870102 = new PropertyTag(1720123650L);

	public static final PropertyTag PROP_66890102 = new PropertyTag(1720254722L);

	public static final PropertyTag PROP_668A0102 = new PropertyTag(1720320258L);

	/**
	 * This is a second object for 0x668A0102, numerically equal to the field above: 1720320258.
	 */
	public static final PropertyTag PROP_668A0102_2 = new PropertyTag(1720320258L);

	public static final PropertyTag PROP_668B0102 = new PropertyTag(1720385794L);

	public static final PropertyTag PROP_668C0102 = new PropertyTag(1720451330L);

	public static final PropertyTag PROP_668D001F = new PropertyTag(1720516639L);

	public static final PropertyTag PROP_668E001F = new PropertyTag(1720582175L);

	public static final PropertyTag PROP_668F0040 = new PropertyTag(1720647744L);

	public static final PropertyTag PROP_66900003 = new PropertyTag(1720713219L);

	public static final PropertyTag PROP_66910102 = new PropertyTag(1720779010L);

	public static final PropertyTag PROP_66920003 = new PropertyTag(1720844291L);

	public static final PropertyTag PROP_66930003 = new PropertyTag(1720909827L);

	public static final PropertyTag PROP_66940003 = new PropertyTag(1720975363L);

	public static final PropertyTag PROP_66950003 = new PropertyTag(1721040899L);

	public static final PropertyTag PROP_6696000B = new PropertyTag(1721106443L);

	public static final PropertyTag PROP_6697000B = new PropertyTag(1721171979L);

	public static final PropertyTag PROP_66980102 = new PropertyTag(1721237762L);

	public static final PropertyTag PROP_66990003 = new PropertyTag(1721303043L);

	public static final PropertyTag PROP_669A001F = new PropertyTag(1721368607L);

	public static final PropertyTag PROP_669B0014 = new PropertyTag(1721434132L);

	public static final PropertyTag PROP_669C0014 = new PropertyTag(1721499668L);

	public static final PropertyTag PROP_669D0014 = new PropertyTag(1721565204L);

	public static final PropertyTag PROP_669E000B = new PropertyTag(1721630731L);

	public static final PropertyTag PROP_66A0001F = new PropertyTag(1721761823L);

	public static final PropertyTag PROP_66A10003 = new PropertyTag(1721827331L);

	public static final PropertyTag PROP_66A20040 = new PropertyTag(1721892928L);

	public static final PropertyTag PROP_66A30040 = new PropertyTag(1721958464L);

	public static final PropertyTag PROP_66A40003 = new PropertyTag(1722023939L);

	public static final PropertyTag PROP_66A5001F = new PropertyTag(1722089503L);

	public static final PropertyTag PROP_66A60102 = new PropertyTag(1722155266L);

	public static final PropertyTag PROP_66A7001F = new PropertyTag(1722220575L);

	public static final PropertyTag PROP_66A80003 = new PropertyTag(1722286083L);

	public static final PropertyTag PROP_66A90040 = new PropertyTag(1722351680L);

	public static final PropertyTag PROP_66AA0003 = new PropertyTag(1722417155L);

	public static final PropertyTag PROP_66AB0003 = new PropertyTag(1722482691L);

	public static final PropertyTag PROP_66AC0003 = new PropertyTag(1722548227L);

	public static final PropertyTag PROP_66AD0003 = new PropertyTag(1722613763L);

	public static final PropertyTag PROP_66AE0003 = new PropertyTag(1722679299L);

	public static final PropertyTag PROP_66AF0003 = new PropertyTag(1722744835L);

	public static final PropertyTag PROP_66B00003 = new PropertyTag(1722810371L);

	public static final PropertyTag PROP_66B10003 = new PropertyTag(1722875907L);

	public static final PropertyTag PROP_66B20003 = new PropertyTag(1722941443L);

	public static final PropertyTag PROP_66B30003 = new PropertyTag(1723006979L);

	/**
	 * ID 0x66B3 appears as a 32-bit and a 64-bit integer, and so does 0x66B4 below. Each pair is
	 * 17 apart, for example 1723006979 and 1723006996.
	 */
	public static final PropertyTag PROP_66B30014 = new PropertyTag(1723006996L);

	public static final PropertyTag PROP_66B40003 = new PropertyTag(1723072515L);

	public static final PropertyTag PROP_66B40014 = new PropertyTag(1723072532L);

	/**
	 * DISPLAY_PATH points here: 26293 × 65536 + 31 = 1723138079.
	 */
	public static final PropertyTag PROP_66B5001F = new PropertyTag(1723138079L);

	public static final PropertyTag PROP_66B60003 = new PropertyTag(1723203587L);

	public static final PropertyTag PROP_66B70003 = new PropertyTag(1723269123L);

	public static final PropertyTag PROP_66C30003 = new PropertyTag(1724055555L);

	public static final PropertyTag PROP_66C40003 = new PropertyTag(1724121091L);

	public static final PropertyTag PROP_66C5000B = new PropertyTag(1724186635L);

	public static final PropertyTag PROP_66C60102 = new PropertyTag(1724252418L);

	public static final PropertyTag PROP_66C70102 = new PropertyTag(1724317954L);

	/**
	 * LOCATION points here. 0x6700 is 26368, and 26368 × 65536 + 31 = 1728053279.
	 */
	public static final PropertyTag PROP_6700001F = new PropertyTag(1728053279L);

	/**
	 * IS_PINNED points at this boolean: 26369 × 65536 + 11 = 1728118795.
	 */
	public static final PropertyTag PROP_6701000B = new PropertyTag(1728118795L);

	/**
	 * extendedIntTag points at this object, not at the _2 copy below.
	 */
	public static final PropertyTag PROP_67020003 = new PropertyTag(1728184323L);

	/**
	 * This is a second object for 1728184323. extendedIntTag == PROP_67020003_2 is false even
	 * though the numbers match.
	 */
	public static final PropertyTag PROP_67020003_2 = new PropertyTag(1728184323L);

	public static final PropertyTag PROP_6703001F = new PropertyTag(1728249887L);

	public static final PropertyTag PROP_6704001F = new PropertyTag(1728315423L);

	public static final PropertyTag PROP_67050003 = new PropertyTag(1728380931L);

	public static final PropertyTag PROP_6707001F = new PropertyTag(1728512031L);

	public static final PropertyTag PROP_67090040 = new PropertyTag(1728643136L);

	public static final PropertyTag PROP_670A0040 = new PropertyTag(1728708672L);

	public static final PropertyTag PROP_670B0003 = new PropertyTag(1728774147L);

	public static final PropertyTag PROP_670C0048 = new PropertyTag(1728839752L);

	public static final PropertyTag PROP_67100003 = new PropertyTag(1729101827L);

	public static final PropertyTag PROP_67110003 = new PropertyTag(1729167363L);

	public static final PropertyTag PROP_67120003 = new PropertyTag(1729232899L);

	public static final PropertyTag PROP_6713000B = new PropertyTag(1729298443L);

	public static final PropertyTag PROP_6714000B = new PropertyTag(1729363979L);

	public static final PropertyTag PROP_6715000B = new PropertyTag(1729429515L);

	public static final PropertyTag PROP_67160102 = new PropertyTag(1729495298L);

	public static final PropertyTag PROP_67170102 = new PropertyTag(1729560834L);

	public static final PropertyTag PROP_67180102 = new PropertyTag(1729626370L);

	public static final PropertyTag PROP_6719001F = new PropertyTag(1729691679L);

	public static final PropertyTag PROP_671A001F = new PropertyTag(1729757215L);

	public static final PropertyTag PROP_671B001F = new PropertyTag(1729822751L);

	public static final PropertyTag PROP_671E000B = new PropertyTag(1730019339L);

	public static final PropertyTag PROP_671F000B = new PropertyTag(1730084875L);

	public static final PropertyTag PROP_67200102 = new PropertyTag(1730150658L);

	public static final PropertyTag PROP_67210003 = new PropertyTag(1730215939L);

	public static final PropertyTag PROP_67220003 = new PropertyTag(1730281475L);

	public static final PropertyTag PROP_67430003 = new PropertyTag(1732444163L);

	public static final PropertyTag PROP_6744001F = new PropertyTag(1732509727L);

	public static final PropertyTag PROP_67460003 = new PropertyTag(1732640771L);

	/**
	 * extendedLongTag points at this 64-bit tag. 0x6747 is 26439, and 26439 × 65536 + 20 =
	 * 1732706324.
	 */
	public static final PropertyTag PROP_67470014 = new PropertyTag(1732706324L);

	public static final PropertyTag PROP_67480014 = new PropertyTag(1732771860L);

	public static final PropertyTag PROP_67490014 = new PropertyTag(1732837396L);

	public static final PropertyTag PROP_674A0014 = new PropertyTag(1732902932L);

	public static final PropertyTag PROP_674B0014 = new PropertyTag(1732968468L);

	public static final PropertyTag PROP_674C0014 = new PropertyTag(1733034004L);

	public static final PropertyTag PROP_674D0014 = new PropertyTag(1733099540L);

	public static final PropertyTag PROP_674E0003 = new PropertyTag(1733165059L);

	public static final PropertyTag PROP_674F0014 = new PropertyTag(1733230612L);

	public static final PropertyTag PROP_67500003 = new PropertyTag(1733296131L);

	public static final PropertyTag PROP_67510003 = new PropertyTag(1733361667L);

	public static final PropertyTag PROP_67520003 = new PropertyTag(1733427203L);

	public static final PropertyTag PROP_6753000B = new PropertyTag(1733492747L);

	public static final PropertyTag PROP_67580102 = new PropertyTag(1733820674L);

	public static final PropertyTag PROP_67590102 = new PropertyTag(1733886210L);

	public static final PropertyTag PROP_675A0102 = new PropertyTag(1733951746L);

	public static final PropertyTag PROP_675B1102 = new PropertyTag(1734021378L);

	public static final PropertyTag PROP_67790003 = new PropertyTag(1735983107L);

	public static final PropertyTag PROP_677B0003 = new PropertyTag(1736114179L);

	public static final PropertyTag PROP_67830003 = new PropertyTag(1736638467L);

	public static final PropertyTag PROP_67AA000B = new PropertyTag(1739194379L);

	public static final PropertyTag PROP_67F00102 = new PropertyTag(1743782146L);

	/**
	 * 0x6800 is 26624, and 26624 × 65536 + 31 = 1744830495.
	 */
	public static final PropertyTag PROP_6800001F = new PropertyTag(1744830495L);

	public static final PropertyTag PROP_68010040 = new PropertyTag(1744896064L);

	public static final PropertyTag PROP_6802001F = new PropertyTag(1744961567L);

	public static final PropertyTag PROP_68030040 = new PropertyTag(1745027136L);

	public static final PropertyTag PROP_68040040 = new PropertyTag(1745092672L);

	public static final PropertyTag PROP_68060040 = new PropertyTag(1745223744L);

	public static final PropertyTag PROP_68070040 = new PropertyTag(1745289280L);

	public static final PropertyTag PROP_68080040 = new PropertyTag(1745354816L);

	public static final PropertyTag PROP_68090040 = new PropertyTag(1745420352L);

	public static final PropertyTag PROP_6844101F = new PropertyTag(1749291039L);

	public static final PropertyTag PROP_68451102 = new PropertyTag(1749356802L);

	public static final PropertyTag PROP_68470003 = new PropertyTag(1749483523L);

	public static final PropertyTag PROP_68480003 = new PropertyTag(1749549059L);

	public static final PropertyTag PROP_6849001F = new PropertyTag(1749614623L);

	/**
	 * From here to 0x6856 the IDs alternate between multi-valued integer (0x1003) and multi-valued
	 * binary (0x1102) types.
	 */
	public static final PropertyTag PROP_684F1003 = new PropertyTag(1750011907L);

	public static final PropertyTag PROP_68501102 = new PropertyTag(1750077698L);

	public static final PropertyTag PROP_68511003 = new PropertyTag(1750142979L);

	public static final PropertyTag PROP_68521102 = new PropertyTag(1750208770L);

	public static final PropertyTag PROP_68531003 = new PropertyTag(1750274051L);

	public static final PropertyTag PROP_68541102 = new PropertyTag(1750339842L);

	public static final PropertyTag PROP_68551003 = new PropertyTag(1750405123L);

	public static final PropertyTag PROP_68561102 = new PropertyTag(1750470914L);

	public static final PropertyTag PROP_68680040 = new PropertyTag(1751646272L);

	public static final PropertyTag PROP_68690003 = new PropertyTag(1751711747L);

	public static final PropertyTag PROP_686B1003 = new PropertyTag(1751846915L);

	public static final PropertyTag PROP_686C0102 = new PropertyTag(1751908610L);

	public static final PropertyTag PROP_686D000B = new PropertyTag(1751973899L);

	public static final PropertyTag PROP_686E000B = new PropertyTag(1752039435L);

	public static final PropertyTag PROP_686F000B = new PropertyTag(1752104971L);

	public static final PropertyTag PROP_70010102 = new PropertyTag(1879113986L);

	public static final PropertyTag PROP_7002001F = new PropertyTag(1879179295L);

	public static final PropertyTag PROP_70030003 = new PropertyTag(1879244803L);

	public static final PropertyTag PROP_70040102 = new PropertyTag(1879310594L);

	public static final PropertyTag PROP_70050102 = new PropertyTag(1879376130L);

	public static final PropertyTag PROP_7006001F = new PropertyTag(1879441439L);

	public static final PropertyTag PROP_70070003 = new PropertyTag(1879506947L);

	/**
	 * The first of two objects for 0x7C00001F. 0x7C00 is 31744, and 31744 × 65536 + 31 =
	 * 2080374815.
	 */
	public static final PropertyTag PROP_7C00001F = new PropertyTag(2080374815L);

	/**
	 * This repeats the number above as a separate instance.
	 */
	public static final PropertyTag PROP_7C00001F_2 = new PropertyTag(2080374815L);

	public static final PropertyTag PROP_7C020102 = new PropertyTag(2080506114L);

	public static final PropertyTag PROP_7C040102 = new PropertyTag(2080637186L);

	public static final PropertyTag PROP_7C0A000B = new PropertyTag(2081030155L);

	public static final PropertyTag PROP_7D010003 = new PropertyTag(2097217539L);

	public static final PropertyTag PROP_7D020102 = new PropertyTag(2097283330L);

	public static final PropertyTag PROP_7D030003 = new PropertyTag(2097348611L);

	public static final PropertyTag PROP_7D070003 = new PropertyTag(2097610755L);

	public static final PropertyTag PROP_7D080102 = new PropertyTag(2097676546L);

	/**
	 * This field and the next come before 0x7FFA, so the 0x7FFx tags are not in ascending order.
	 */
	public static final PropertyTag PROP_7FFB0040 = new PropertyTag(2147156032L);

	public static final PropertyTag PROP_7FFC0040 = new PropertyTag(2147221568L);

	public static final PropertyTag PROP_7FFA0003 = new PropertyTag(2147090435L);

	public static final PropertyTag PROP_7FFD0003 = new PropertyTag(2147287043L);

	public static final PropertyTag PROP_7FFE000B = new PropertyTag(2147352587L);

	/**
	 * This is the largest number in the table. 0x7FFF is 32767, and 32767 × 65536 + 11 =
	 * 2147418123, still below 2^31 = 2147483648. So every value here also fits in a signed 32-bit
	 * int.
	 */
	public static final PropertyTag PROP_7FFF000B = new PropertyTag(2147418123L);

	/**
	 * The trailing _2 fields repeat the 0x3703, 0x3704 and 0x3707 string tags. Here 14083 × 65536
	 * + 31 = 922943519, the same number as PROP_3703001F but a different object.
	 */
	public static final PropertyTag PROP_3703001F_2 = new PropertyTag(922943519L);

	public static final PropertyTag PROP_3704001F_2 = new PropertyTag(923009055L);

	/**
	 * This repeats 0x3707001F as a new instance with number 923205663.
	 */
	public static final PropertyTag PROP_3707001F_2 = new PropertyTag(923205663L);

	/**
	 * The tags ItemSchema reads under item names, each declared after the PROP_ field it repeats:
	 * body text, attachment flag, delivery time, size, message flags, entry id (twice), parent
	 * entry id and last modification time.
	 */
	public static final PropertyTag itemTextTag = PROP_1000001F;
	public static final PropertyTag itemAttachmentsTag = PROP_0E1B000B;
	public static final PropertyTag itemWhenTag = PROP_0E060040;
	/**
	 * itemSizeTag is the same object as CONTENT_SIZE, the 32-bit form of ID 0x0E08. SIZE uses the
	 * 64-bit form instead.
	 */
	public static final PropertyTag itemSizeTag = PROP_0E080003;
	/**
	 * This alias reads a 0x0003 tag, so its value is a 32-bit integer rather than a list of
	 * strings.
	 */
	public static final PropertyTag itemCategoriesTag = PROP_0E070003;
	/**
	 * itemIdTag and itemEntryIdTag hold one number but are two objects, because they point at
	 * PROP_0FFF0102 and PROP_0FFF0102_2 respectively.
	 */
	public static final PropertyTag itemIdTag = PROP_0FFF0102;
	public static final PropertyTag itemParentFolderTag = PROP_0E090102;
	public static final PropertyTag itemEntryIdTag = PROP_0FFF0102_2;
	public static final PropertyTag itemLastModifiedTag = PROP_30080040;

	/**
	 * The tags the folder classes read under folder names. Counts, comment, times, sizes,
	 * subfolder and hidden flags, path, sensitivity and flag status are the MAPI folder and message
	 * properties; the app's own folder settings (pinned, editable, subscribed, search text,
	 * location and the extended values) use tags of the provider-defined 0x67xx range.
	 */
	public static final PropertyTag UNREAD_COUNT = PROP_36030003;
	public static final PropertyTag UNREAD = PROP_36030003;
	public static final PropertyTag ITEM_COUNT = PROP_36020003;
	public static final PropertyTag COMMENT = PROP_3004001F;
	public static final PropertyTag commentTag = PROP_3004001F;
	public static final PropertyTag DESCRIPTION = PROP_3004001F;
	public static final PropertyTag CREATED_DATE = PROP_30070040;
	public static final PropertyTag LAST_MODIFIED_DATE = PROP_30080040;
	public static final PropertyTag lastModifiedTimeTag = PROP_30080040;
	/**
	 * SIZE takes the 64-bit (0x0014) variant of ID 0x0E08.
	 */
	public static final PropertyTag SIZE = PROP_0E080014;
	/**
	 * CONTENT_SIZE takes the 32-bit variant, so it and SIZE do not compare equal as numbers.
	 */
	public static final PropertyTag CONTENT_SIZE = PROP_0E080003;
	public static final PropertyTag HAS_CHILDREN = PROP_360A000B;
	public static final PropertyTag HIDDEN = PROP_10F4000B;
	public static final PropertyTag IS_HIDDEN = PROP_10F4000B;
	public static final PropertyTag DISPLAY_PATH = PROP_66B5001F;
	/**
	 * SENSITIVITY and CLASSIFICATION share one integer tag object.
	 */
	public static final PropertyTag SENSITIVITY = PROP_00360003;
	public static final PropertyTag CLASSIFICATION = PROP_00360003;
	public static final PropertyTag FLAGGED = PROP_10900003;
	public static final PropertyTag isFlaggedTag = PROP_10900003;
	/**
	 * hasFlagTag uses ID 0x1095, which is separate from the 0x1090 tag behind FLAGGED and
	 * isFlaggedTag.
	 */
	public static final PropertyTag hasFlagTag = PROP_10950003;
	public static final PropertyTag LOCATION = PROP_6700001F;
	public static final PropertyTag IS_PINNED = PROP_6701000B;
	/**
	 * This alias is bound to the first 0x6702 object, not the _2 duplicate.
	 */
	public static final PropertyTag extendedIntTag = PROP_67020003;
	public static final PropertyTag extendedStringTag = PROP_6703001F;
	public static final PropertyTag SEARCH_TEXT = PROP_6707001F;
	/**
	 * extendedDateTag is a time tag, type 0x0040.
	 */
	public static final PropertyTag extendedDateTag = PROP_67090040;
	public static final PropertyTag SEARCHABLE = PROP_6713000B;
	/**
	 * isPinned2Tag uses ID 0x6714, which is separate from IS_PINNED at 0x6701.
	 */
	public static final PropertyTag isPinned2Tag = PROP_6714000B;
	public static final PropertyTag IS_EDITABLE = PROP_6715000B;
	public static final PropertyTag isSubscribedTag = PROP_671E000B;
	/**
	 * extendedLongTag is the only extended alias with the 64-bit type 0x0014.
	 */
	public static final PropertyTag extendedLongTag = PROP_67470014;
	/**
	 * extendedCommentTag uses its own ID 0x6704, not the 0x3004 tag behind COMMENT.
	 */
	public static final PropertyTag extendedCommentTag = PROP_6704001F;
}
