/*
 * Holds two hundred and four public static final int arrays of constant ids and nothing else:
 * there are no methods, so control never passes through this class, and other code only reads
 * these fields. Every entry is a hex literal that begins either 0x0101 or 0x7F04. The top byte is
 * never above 0x7F, so every value is a positive Java int, and signed comparison or sorting gives
 * the same order as the hex digits. Each array is built once during class initialization, and
 * every reader gets that same instance. The final modifier fixes only the reference, so a write to
 * any element would be seen program-wide.
 */
package app.attrs;

// Attribute resource id arrays used when reading styled attributes.
public final class StyleableIds
{
	/**
	 * Twenty-nine ids, all in the 0x7F04 range and in ascending order. If a reader addresses
	 * results by position, index 0 is 0x7F040054 and index 28 is 0x7F040562, so inserting or
	 * removing an entry here shifts every later index.
	 */
	public static final int[] attrIdSet001 = new int[]{
        0x7F040054, 0x7F04005C, 0x7F04005D, 0x7F040178, 
        0x7F040179, 0x7F04017A, 0x7F04017B, 0x7F04017C, 
        0x7F04017D, 0x7F0401A7, 0x7F0401C6, 0x7F0401C7, 
        0x7F0401E9, 0x7F040278, 0x7F040280, 0x7F040288, 
        0x7F040289, 0x7F04028D, 0x7F04029B, 0x7F0402B8, 
        0x7F040333, 0x7F0403CB, 0x7F040411, 0x7F040428, 
        0x7F040429, 0x7F0404C7, 0x7F0404CB, 0x7F040553, 
        0x7F040562
    };
    /**
     * Single-entry array. Its id 0x010100B3 is also the first entry of attrIdSet055, attrIdSet091
     * and attrIdSet138, so in each of those arrays it sits at index 0.
     */
    public static final int[] attrIdSet002 = new int[]{
        0x010100B3
    };
    /**
     * Single-entry array. The same id 0x0101013F opens attrIdSet033 and attrIdSet117, and it also
     * occurs inside several of the larger 0x0101-heavy arrays further down.
     */
    public static final int[] attrIdSet003 = new int[]{
        0x0101013F
    };
    /**
     * Zero-length array: its length is 0, so a loop over it runs no iterations, and any index,
     * even 0, throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrIdSet004 = new int[]{
    };
    /**
     * Six ascending ids. Five of them (0x7F040054, 0x7F04005C, 0x7F040278, 0x7F0404CB, 0x7F040562)
     * also appear in attrIdSet001, and only 0x7F040117 is new. Their indexes differ between the
     * two arrays: 0x7F040278 is index 3 here but index 13 in attrIdSet001.
     */
    public static final int[] attrIdSet005 = new int[]{
        0x7F040054, 0x7F04005C, 0x7F040117, 0x7F040278, 
        0x7F0404CB, 0x7F040562
    };
    /**
     * Two ascending 0x7F04 ids; index 0 is 0x7F04020A and index 1 is 0x7F0402A2.
     */
    public static final int[] attrIdSet006 = new int[]{
        0x7F04020A, 0x7F0402A2
    };
    public static final int[] attrIdSet007 = new int[]{
        0x7F040026, 0x7F040028
    };
    /**
     * Five ids with the single 0x0101 value first. Since 0x01010003 is smaller than any 0x7F04
     * value, ascending order puts it ahead. The same 0x01010003 also opens attrIdSet059,
     * attrIdSet072, attrIdSet073, attrIdSet074 and attrIdSet129.
     */
    public static final int[] attrIdSet008 = new int[]{
        0x01010003, 0x7F040000, 0x7F0401AA, 0x7F0401AB, 
        0x7F0404FA
    };
    public static final int[] attrIdSet009 = new int[]{
        0x7F04003B
    };
    /**
     * Eight ascending ids: one 0x0101 value at index 0, followed by seven 0x7F04 values from
     * 0x7F0400A0 to 0x7F040495.
     */
    public static final int[] attrIdSet010 = new int[]{
        0x010100F2, 0x7F0400A0, 0x7F0400A3, 0x7F040328, 
        0x7F040329, 0x7F0403C6, 0x7F040483, 0x7F040495
    };
    /**
     * Six 0x0101 ids with exactly the same contents and order as attrIdSet175. The two are still
     * separate array objects: == between them is false, while java.util.Arrays.equals returns
     * true.
     */
    public static final int[] attrIdSet011 = new int[]{
        0x0101011C, 0x01010194, 0x01010195, 0x01010196, 
        0x0101030C, 0x0101030D
    };
    /**
     * Two 0x0101 ids. The second, 0x01010199, is shared with attrIdSet013 and attrIdSet176.
     */
    public static final int[] attrIdSet012 = new int[]{
        0x010100D0, 0x01010199
    };
    /**
     * Four ascending 0x0101 ids. 0x01010199 is index 0 here but index 1 in attrIdSet012, so the
     * same id can sit at different positions in different arrays.
     */
    public static final int[] attrIdSet013 = new int[]{
        0x01010199, 0x01010449, 0x0101044A, 0x0101044B
    };
    /**
     * Nine ascending ids: three 0x0101 values (indexes 0 to 2), then six 0x7F04 values, among them
     * the run 0x7F04031B to 0x7F04031D at indexes 5 to 7.
     */
    public static final int[] attrIdSet014 = new int[]{
        0x010100D4, 0x0101048F, 0x01010540, 0x7F0401E9, 
        0x7F04020B, 0x7F04031B, 0x7F04031C, 0x7F04031D, 
        0x7F0404BD
    };
    public static final int[] attrIdSet015 = new int[]{
        0x7F0404B4, 0x7F0404B5, 0x7F0404B9, 0x7F0404BA
    };
    /**
     * Three consecutive ids, 0x7F040318 to 0x7F04031A; 0x31A minus 0x318 is 2, which gives 3
     * entries.
     */
    public static final int[] attrIdSet016 = new int[]{
        0x7F040318, 0x7F040319, 0x7F04031A
    };
    /**
     * Second zero-length array. It is a distinct object from attrIdSet004, although both have
     * length 0.
     */
    public static final int[] attrIdSet017 = new int[]{
    };
    /**
     * Four ids: 0x01010119 at index 0, then three 0x7F04 values.
     */
    public static final int[] attrIdSet018 = new int[]{
        0x01010119, 0x7F0404A8, 0x7F040550, 0x7F040551
    };
    public static final int[] attrIdSet019 = new int[]{
        0x01010142, 0x7F040549, 0x7F04054A, 0x7F04054B
    };
    /**
     * Seven ids, all in the 0x0101 range, starting with 0x01010034.
     */
    public static final int[] attrIdSet020 = new int[]{
        0x01010034, 0x0101016D, 0x0101016E, 0x0101016F, 
        0x01010170, 0x01010392, 0x01010393
    };
    /**
     * Twenty-two ids. Index 0 is the same 0x01010034 that starts attrIdSet020, and the remaining
     * twenty-one are 0x7F04 values in ascending order.
     */
    public static final int[] attrIdSet021 = new int[]{
        0x01010034, 0x7F04004C, 0x7F04004D, 0x7F04004E, 
        0x7F04004F, 0x7F040050, 0x7F0401D3, 0x7F0401D4, 
        0x7F0401D5, 0x7F0401D6, 0x7F0401D8, 0x7F0401D9, 
        0x7F0401DA, 0x7F0401DB, 0x7F0401ED, 0x7F040236, 
        0x7F04025A, 0x7F040263, 0x7F0402D6, 0x7F04031F, 
        0x7F040500, 0x7F040532
    };
    /**
     * At 127 entries, the largest array here: two 0x0101 ids at indexes 0 and 1, then 125 0x7F04
     * ids in ascending order. The run from 0x7F040001 (index 2) jumps from 0x7F04000D to
     * 0x7F04000F, skipping 0x7F04000E, which appears instead in attrIdSet119. For a worked
     * position, 0x7F040001 to 0x7F04000D fill indexes 2 to 14, so 0x7F04000F lands at index 15.
     */
    public static final int[] attrIdSet022 = new int[]{
        0x01010057, 0x010100AE, 0x7F040001, 0x7F040002, 
        0x7F040003, 0x7F040004, 0x7F040005, 0x7F040006, 
        0x7F040007, 0x7F040008, 0x7F040009, 0x7F04000A, 
        0x7F04000B, 0x7F04000C, 0x7F04000D, 0x7F04000F, 
        0x7F040010, 0x7F040011, 0x7F040012, 0x7F040013, 
        0x7F040014, 0x7F040015, 0x7F040016, 0x7F040017, 
        0x7F040018, 0x7F040019, 0x7F04001A, 0x7F04001B, 
        0x7F04001C, 0x7F04001D, 0x7F04001E, 0x7F04001F, 
        0x7F040020, 0x7F040021, 0x7F040027, 0x7F040030, 
        0x7F040031, 0x7F040032, 0x7F040033, 0x7F04004A, 
        0x7F040084, 0x7F040098, 0x7F040099, 0x7F04009A, 
        0x7F04009B, 0x7F04009C, 0x7F0400A5, 0x7F0400A6, 
        0x7F0400E6, 0x7F0400F1, 0x7F040124, 0x7F040125, 
        0x7F040126, 0x7F040128, 0x7F040129, 0x7F04012A, 
        0x7F04012B, 0x7F040144, 0x7F040146, 0x7F04015C, 
        0x7F040187, 0x7F0401BD, 0x7F0401C2, 0x7F0401C3, 
        0x7F0401C9, 0x7F0401CE, 0x7F0401E0, 0x7F0401E1, 
        0x7F0401E5, 0x7F0401E6, 0x7F0401E8, 0x7F040288, 
        0x7F040299, 0x7F040324, 0x7F040325, 0x7F040326, 
        0x7F040327, 0x7F04032A, 0x7F04032B, 0x7F04032C, 
        0x7F04032D, 0x7F04032E, 0x7F04032F, 0x7F040330, 
        0x7F040331, 0x7F040332, 0x7F0403EF, 0x7F0403F0, 
        0x7F0403F1, 0x7F040410, 0x7F040412, 0x7F04042D, 
        0x7F040430, 0x7F040431, 0x7F040432, 0x7F04045E, 
        0x7F040463, 0x7F040465, 0x7F040466, 0x7F0404A1, 
        0x7F0404A2, 0x7F0404D8, 0x7F040517, 0x7F040519, 
        0x7F04051A, 0x7F04051B, 0x7F04051D, 0x7F04051E, 
        0x7F04051F, 0x7F040520, 0x7F040527, 0x7F040528, 
        0x7F040565, 0x7F040566, 0x7F040568, 0x7F040569, 
        0x7F040598, 0x7F0405A8, 0x7F0405A9, 0x7F0405AA, 
        0x7F0405AB, 0x7F0405AC, 0x7F0405AD, 0x7F0405AE, 
        0x7F0405AF, 0x7F0405B0, 0x7F0405B1
    };
    /**
     * Single id 0x7F04043A, which also appears inside attrIdSet143 and attrIdSet179.
     */
    public static final int[] attrIdSet023 = new int[]{
        0x7F04043A
    };
    /**
     * Two ids. The second, 0x7F040465, also occurs inside attrIdSet022.
     */
    public static final int[] attrIdSet024 = new int[]{
        0x0101030E, 0x7F040465
    };
    /**
     * Twenty-seven ascending 0x7F04 ids, with a dense block from 0x7F040060 to 0x7F040070 that
     * skips only 0x7F040065.
     */
    public static final int[] attrIdSet025 = new int[]{
        0x7F040049, 0x7F040055, 0x7F040060, 0x7F040061, 
        0x7F040062, 0x7F040063, 0x7F040064, 0x7F040066, 
        0x7F040067, 0x7F040068, 0x7F040069, 0x7F04006A, 
        0x7F04006B, 0x7F04006C, 0x7F04006D, 0x7F04006E, 
        0x7F04006F, 0x7F040070, 0x7F04028A, 0x7F04028B, 
        0x7F0402D5, 0x7F04036F, 0x7F040373, 0x7F0403D3, 
        0x7F0403D5, 0x7F040595, 0x7F040596
    };
    public static final int[] attrIdSet026 = new int[]{
        0x01010139, 0x7F04027D, 0x7F04029C, 0x7F0402A1, 
        0x7F040390, 0x7F040479, 0x7F04047B, 0x7F040573, 
        0x7F040576, 0x7F04057D
    };
    public static final int[] attrIdSet027 = new int[]{
        0x7F04002E, 0x7F04005E, 0x7F0401E9, 0x7F04021F, 
        0x7F040220, 0x7F040221, 0x7F040222, 0x7F040223, 
        0x7F040224, 0x7F040225, 0x7F040281, 0x7F040389, 
        0x7F0403CA, 0x7F0403E6, 0x7F0403E8, 0x7F0403E9, 
        0x7F040438
    };
    /**
     * Five ids. The last two, 0x7F04046B and 0x7F040473, are the pair that makes up attrIdSet110.
     */
    public static final int[] attrIdSet028 = new int[]{
        0x01010140, 0x7F040170, 0x7F0402B2, 0x7F04046B, 
        0x7F040473
    };
    /**
     * Twenty-four ascending ids: three 0x0101 values, then twenty-one 0x7F04 values that end with
     * the 0x7F04046B and 0x7F040473 pair and 0x7F040478.
     */
    public static final int[] attrIdSet029 = new int[]{
        0x0101011F, 0x01010120, 0x01010440, 0x7F04005E, 
        0x7F040079, 0x7F04007A, 0x7F04007B, 0x7F04007C, 
        0x7F04007D, 0x7F04007F, 0x7F040080, 0x7F040081, 
        0x7F040082, 0x7F040272, 0x7F04033A, 0x7F04033B, 
        0x7F04033C, 0x7F0403E6, 0x7F0403E8, 0x7F0403E9, 
        0x7F0403ED, 0x7F04046B, 0x7F040473, 0x7F040478
    };
    public static final int[] attrIdSet030 = new int[]{
        0x7F04038B, 0x7F04038C
    };
    public static final int[] attrIdSet031 = new int[]{
        0x7F040037
    };
    public static final int[] attrIdSet032 = new int[]{
        0x7F04042C, 0x7F040476
    };
    /**
     * Thirteen ascending ids: two 0x0101 values, then eleven 0x7F04 values drawn from 0x7F0400A9
     * to 0x7F040184.
     */
    public static final int[] attrIdSet033 = new int[]{
        0x0101013F, 0x01010140, 0x7F0400A9, 0x7F0400AA, 
        0x7F0400AB, 0x7F0400AD, 0x7F0400AE, 0x7F0400AF, 
        0x7F04017E, 0x7F04017F, 0x7F040181, 0x7F040182, 
        0x7F040184
    };
    /**
     * Single id 0x7F0400B1, which comes just before the 0x7F0400B2 that opens attrIdSet035.
     */
    public static final int[] attrIdSet034 = new int[]{
        0x7F0400B1
    };
    /**
     * Twenty-seven ascending ids, all between 0x7F0400B2 and 0x7F0400DC. Several of them (for
     * example 0x7F0400BC, 0x7F0400CE and 0x7F0400DA) also appear in attrIdSet037, so the two lists
     * overlap rather than split the range.
     */
    public static final int[] attrIdSet035 = new int[]{
        0x7F0400B2, 0x7F0400B3, 0x7F0400B4, 0x7F0400B5, 
        0x7F0400B6, 0x7F0400B7, 0x7F0400B8, 0x7F0400BC, 
        0x7F0400BF, 0x7F0400C0, 0x7F0400C1, 0x7F0400C2, 
        0x7F0400C6, 0x7F0400CB, 0x7F0400CE, 0x7F0400CF, 
        0x7F0400D0, 0x7F0400D2, 0x7F0400D3, 0x7F0400D4, 
        0x7F0400D5, 0x7F0400D6, 0x7F0400D7, 0x7F0400D8, 
        0x7F0400DA, 0x7F0400DB, 0x7F0400DC
    };
    /**
     * Six ascending ids between 0x7F0400BA and 0x7F0400DE. 0x7F0400DE is also the last entry of
     * attrIdSet037.
     */
    public static final int[] attrIdSet036 = new int[]{
        0x7F0400BA, 0x7F0400BB, 0x7F0400BD, 0x7F0400BE, 
        0x7F0400C5, 0x7F0400DE
    };
    /**
     * Twenty ascending ids between 0x7F0400B9 and 0x7F0400DE.
     */
    public static final int[] attrIdSet037 = new int[]{
        0x7F0400B9, 0x7F0400BC, 0x7F0400BF, 0x7F0400C0, 
        0x7F0400C6, 0x7F0400C8, 0x7F0400C9, 0x7F0400CA, 
        0x7F0400CC, 0x7F0400CE, 0x7F0400CF, 0x7F0400D0, 
        0x7F0400D1, 0x7F0400D2, 0x7F0400D9, 0x7F0400DA, 
        0x7F0400DB, 0x7F0400DC, 0x7F0400DD, 0x7F0400DE
    };
    /**
     * Six ids, every one of which also appears in attrIdSet182. That array adds 0x0101036B,
     * 0x0101036C, 0x7F0404DA and 0x7F0404DB, so the shared ids sit at different indexes there:
     * 0x7F0401C5 is index 3 here and index 5 in attrIdSet182.
     */
    public static final int[] attrIdSet038 = new int[]{
        0x010101EF, 0x010101F0, 0x010101F1, 0x7F0401C5, 
        0x7F0404D1, 0x7F0404D2
    };
    public static final int[] attrIdSet039 = new int[]{
        0x01010108, 0x7F0400E3, 0x7F0400E4, 0x7F0400E5
    };
    /**
     * Forty-two ascending ids: seven 0x0101 values at indexes 0 to 6, then thirty-five 0x7F04
     * values from index 7 to index 41.
     */
    public static final int[] attrIdSet040 = new int[]{
        0x01010034, 0x01010095, 0x01010098, 0x010100AB, 
        0x0101011F, 0x0101014F, 0x010101E5, 0x7F0400E9, 
        0x7F0400EA, 0x7F0400EE, 0x7F0400EF, 0x7F0400F2, 
        0x7F0400F3, 0x7F0400F4, 0x7F0400F6, 0x7F0400F7, 
        0x7F0400F8, 0x7F0400F9, 0x7F0400FA, 0x7F0400FB, 
        0x7F0400FC, 0x7F040101, 0x7F040102, 0x7F040103, 
        0x7F040105, 0x7F040110, 0x7F040111, 0x7F040112, 
        0x7F040113, 0x7F040114, 0x7F040115, 0x7F040116, 
        0x7F0401FB, 0x7F04027E, 0x7F04028E, 0x7F040293, 
        0x7F04043F, 0x7F04046B, 0x7F040473, 0x7F04047F, 
        0x7F040529, 0x7F040534
    };
    public static final int[] attrIdSet041 = new int[]{
        0x7F0400E8, 0x7F0400FD, 0x7F0400FE, 0x7F0400FF, 
        0x7F040469, 0x7F040496, 0x7F040498
    };
    public static final int[] attrIdSet042 = new int[]{
        0x010100C4, 0x010100D4, 0x7F0400E0, 0x7F040233, 
        0x7F0403EE, 0x7F04042E, 0x7F04049E, 0x7F0404BF, 
        0x7F0404C0
    };
    public static final int[] attrIdSet043 = new int[]{
        0x7F04029D, 0x7F04029F, 0x7F0402A0
    };
    public static final int[] attrIdSet044 = new int[]{
        0x7F04010C, 0x7F04010F
    };
    public static final int[] attrIdSet045 = new int[]{
        0x7F04010D, 0x7F040359, 0x7F04046A
    };
    /**
     * Twenty-four ascending 0x7F04 ids, among them a run from 0x7F04020D to 0x7F040214 at indexes
     * 4 to 11.
     */
    public static final int[] attrIdSet046 = new int[]{
        0x7F04011B, 0x7F04011C, 0x7F04011D, 0x7F040185, 
        0x7F04020D, 0x7F04020E, 0x7F04020F, 0x7F040210, 
        0x7F040211, 0x7F040212, 0x7F040213, 0x7F040214, 
        0x7F04021E, 0x7F04026B, 0x7F040372, 0x7F040453, 
        0x7F040455, 0x7F0404BE, 0x7F040553, 0x7F040555, 
        0x7F040556, 0x7F04055E, 0x7F040561, 0x7F040564
    };
    public static final int[] attrIdSet047 = new int[]{
        0x7F0402E0, 0x7F0402E1
    };
    public static final int[] attrIdSet048 = new int[]{
        0x010101A5, 0x0101031F, 0x01010647, 0x7F040038, 
        0x7F0402D1
    };
    /**
     * Four ids. 0x01010107, 0x7F04009D and 0x7F0400A7 also appear in attrIdSet106, which is
     * longer, so these ids sit at different indexes there.
     */
    public static final int[] attrIdSet049 = new int[]{
        0x01010107, 0x7F04009D, 0x7F0400A7, 0x7F0400A8
    };
    /**
     * One hundred and nine ascending ids: twenty-seven 0x0101 values, then eighty-two 0x7F04
     * values. The 0x7F0402E2 to 0x7F040314 run skips 0x7F04030C, and the last entry, 0x7F040599,
     * sits at index 108.
     */
    public static final int[] attrIdSet050 = new int[]{
        0x010100C4, 0x010100D0, 0x010100DC, 0x010100F4, 
        0x010100F5, 0x010100F7, 0x010100F8, 0x010100F9, 
        0x010100FA, 0x0101011F, 0x01010120, 0x0101013F, 
        0x01010140, 0x0101031F, 0x01010320, 0x01010321, 
        0x01010322, 0x01010323, 0x01010324, 0x01010325, 
        0x01010326, 0x01010327, 0x01010328, 0x010103B5, 
        0x010103B6, 0x010103FA, 0x01010440, 0x7F04003E, 
        0x7F040074, 0x7F040075, 0x7F040076, 0x7F0400E1, 
        0x7F040174, 0x7F0401D2, 0x7F040246, 0x7F040247, 
        0x7F040248, 0x7F040249, 0x7F04024A, 0x7F04024B, 
        0x7F04024C, 0x7F04024D, 0x7F04024E, 0x7F04024F, 
        0x7F040250, 0x7F040251, 0x7F040252, 0x7F040254, 
        0x7F040255, 0x7F040256, 0x7F040257, 0x7F040258, 
        0x7F0402E2, 0x7F0402E3, 0x7F0402E4, 0x7F0402E5, 
        0x7F0402E6, 0x7F0402E7, 0x7F0402E8, 0x7F0402E9, 
        0x7F0402EA, 0x7F0402EB, 0x7F0402EC, 0x7F0402ED, 
        0x7F0402EE, 0x7F0402EF, 0x7F0402F0, 0x7F0402F1, 
        0x7F0402F2, 0x7F0402F3, 0x7F0402F4, 0x7F0402F5, 
        0x7F0402F6, 0x7F0402F7, 0x7F0402F8, 0x7F0402F9, 
        0x7F0402FA, 0x7F0402FB, 0x7F0402FC, 0x7F0402FD, 
        0x7F0402FE, 0x7F0402FF, 0x7F040300, 0x7F040301, 
        0x7F040302, 0x7F040303, 0x7F040304, 0x7F040305, 
        0x7F040306, 0x7F040307, 0x7F040308, 0x7F040309, 
        0x7F04030A, 0x7F04030B, 0x7F04030D, 0x7F04030E, 
        0x7F04030F, 0x7F040310, 0x7F040311, 0x7F040312, 
        0x7F040313, 0x7F040314, 0x7F0403BA, 0x7F0403BB, 
        0x7F0403F7, 0x7F0403FF, 0x7F040581, 0x7F040583, 
        0x7F040599
    };
    /**
     * Ninety ascending ids that share most of their 0x7F04 run with attrIdSet050. This array has
     * 0x7F040171, 0x7F0402DA and 0x7F040317, which that array lacks, and its last entry is
     * 0x7F040317 at index 89.
     */
    public static final int[] attrIdSet051 = new int[]{
        0x010100C4, 0x010100D5, 0x010100D6, 0x010100D7, 
        0x010100D8, 0x010100D9, 0x010100DC, 0x0101011F, 
        0x01010120, 0x0101013F, 0x01010140, 0x010103B3, 
        0x010103B4, 0x01010440, 0x7F040074, 0x7F040075, 
        0x7F040076, 0x7F0400E1, 0x7F040171, 0x7F040174, 
        0x7F040246, 0x7F040247, 0x7F040248, 0x7F040249, 
        0x7F04024A, 0x7F04024B, 0x7F04024C, 0x7F04024D, 
        0x7F04024E, 0x7F04024F, 0x7F040250, 0x7F040251, 
        0x7F040252, 0x7F040254, 0x7F040255, 0x7F040256, 
        0x7F040257, 0x7F040258, 0x7F0402DA, 0x7F0402E2, 
        0x7F0402E3, 0x7F0402E4, 0x7F0402E5, 0x7F0402E6, 
        0x7F0402E7, 0x7F0402E8, 0x7F0402E9, 0x7F0402EA, 
        0x7F0402EB, 0x7F0402EC, 0x7F0402ED, 0x7F0402EE, 
        0x7F0402EF, 0x7F0402F0, 0x7F0402F1, 0x7F0402F2, 
        0x7F0402F3, 0x7F0402F4, 0x7F0402F5, 0x7F0402F6, 
        0x7F0402F7, 0x7F0402F8, 0x7F0402F9, 0x7F0402FA, 
        0x7F0402FB, 0x7F0402FC, 0x7F0402FD, 0x7F0402FE, 
        0x7F0402FF, 0x7F040300, 0x7F040301, 0x7F040302, 
        0x7F040303, 0x7F040304, 0x7F040305, 0x7F040306, 
        0x7F040307, 0x7F040308, 0x7F040309, 0x7F04030A, 
        0x7F04030B, 0x7F04030D, 0x7F04030E, 0x7F04030F, 
        0x7F040310, 0x7F040311, 0x7F040312, 0x7F040313, 
        0x7F040314, 0x7F040317
    };
    public static final int[] attrIdSet052 = new int[]{
        0x7F040176, 0x7F040406
    };
    /**
     * One hundred and eleven ascending ids: attrIdSet050 with 0x010101B5, 0x010101B6 and
     * 0x7F0401BB added and 0x7F040599 left out. The count works out as 109 + 3 - 1 = 111. Every
     * shared id after index 12 moves up by two positions compared with attrIdSet050.
     */
    public static final int[] attrIdSet053 = new int[]{
        0x010100C4, 0x010100D0, 0x010100DC, 0x010100F4, 
        0x010100F5, 0x010100F7, 0x010100F8, 0x010100F9, 
        0x010100FA, 0x0101011F, 0x01010120, 0x0101013F, 
        0x01010140, 0x010101B5, 0x010101B6, 0x0101031F, 
        0x01010320, 0x01010321, 0x01010322, 0x01010323, 
        0x01010324, 0x01010325, 0x01010326, 0x01010327, 
        0x01010328, 0x010103B5, 0x010103B6, 0x010103FA, 
        0x01010440, 0x7F04003E, 0x7F040074, 0x7F040075, 
        0x7F040076, 0x7F0400E1, 0x7F040174, 0x7F0401BB, 
        0x7F0401D2, 0x7F040246, 0x7F040247, 0x7F040248, 
        0x7F040249, 0x7F04024A, 0x7F04024B, 0x7F04024C, 
        0x7F04024D, 0x7F04024E, 0x7F04024F, 0x7F040250, 
        0x7F040251, 0x7F040252, 0x7F040254, 0x7F040255, 
        0x7F040256, 0x7F040257, 0x7F040258, 0x7F0402E2, 
        0x7F0402E3, 0x7F0402E4, 0x7F0402E5, 0x7F0402E6, 
        0x7F0402E7, 0x7F0402E8, 0x7F0402E9, 0x7F0402EA, 
        0x7F0402EB, 0x7F0402EC, 0x7F0402ED, 0x7F0402EE, 
        0x7F0402EF, 0x7F0402F0, 0x7F0402F1, 0x7F0402F2, 
        0x7F0402F3, 0x7F0402F4, 0x7F0402F5, 0x7F0402F6, 
        0x7F0402F7, 0x7F0402F8, 0x7F0402F9, 0x7F0402FA, 
        0x7F0402FB, 0x7F0402FC, 0x7F0402FD, 0x7F0402FE, 
        0x7F0402FF, 0x7F040300, 0x7F040301, 0x7F040302, 
        0x7F040303, 0x7F040304, 0x7F040305, 0x7F040306, 
        0x7F040307, 0x7F040308, 0x7F040309, 0x7F04030A, 
        0x7F04030B, 0x7F04030D, 0x7F04030E, 0x7F04030F, 
        0x7F040310, 0x7F040311, 0x7F040312, 0x7F040313, 
        0x7F040314, 0x7F0403BA, 0x7F0403BB, 0x7F0403F7, 
        0x7F0403FF, 0x7F040581, 0x7F040583
    };
    public static final int[] attrIdSet054 = new int[]{
        0x7F0402D0, 0x7F0404BC
    };
    /**
     * Seven ids. Index 0 is 0x010100B3, the only entry of attrIdSet002.
     */
    public static final int[] attrIdSet055 = new int[]{
        0x010100B3, 0x7F0402DD, 0x7F0402DE, 0x7F0402DF, 
        0x7F04030C, 0x7F040315, 0x7F040316
    };
    /**
     * Nine ascending 0x7F04 ids, seven of them from the 0x7F0401A1 to 0x7F0401A9 range with
     * 0x7F0401A7 skipped.
     */
    public static final int[] attrIdSet056 = new int[]{
        0x7F040048, 0x7F0401A1, 0x7F0401A2, 0x7F0401A3, 
        0x7F0401A4, 0x7F0401A5, 0x7F0401A6, 0x7F0401A8, 
        0x7F0401A9
    };
    /**
     * Three ids (0x7F0400C3, 0x7F0400C7 and 0x7F0400CD) that appear in none of attrIdSet035,
     * attrIdSet036 or attrIdSet037, even though those arrays cover the surrounding 0x7F0400B2 to
     * 0x7F0400DE range.
     */
    public static final int[] attrIdSet057 = new int[]{
        0x7F0400C3, 0x7F0400C7, 0x7F0400CD
    };
    /**
     * Fourteen ascending 0x7F04 ids, each of which also appears in attrIdSet142, attrIdSet178 and
     * attrIdSet179.
     */
    public static final int[] attrIdSet058 = new int[]{
        0x7F04002C, 0x7F04002D, 0x7F040072, 0x7F040073, 
        0x7F040097, 0x7F040407, 0x7F040408, 0x7F040456, 
        0x7F040457, 0x7F040458, 0x7F040459, 0x7F04045A, 
        0x7F040571, 0x7F04058A
    };
    /**
     * Same single id, 0x01010003, as attrIdSet074, but a separate array object.
     */
    public static final int[] attrIdSet059 = new int[]{
        0x01010003
    };
    public static final int[] attrIdSet060 = new int[]{
        0x010101F2, 0x010101F3, 0x010101F4, 0x010101F5, 
        0x010101F6, 0x010101F7, 0x7F0401BE, 0x7F0401BF, 
        0x7F0401C0, 0x7F0401C4, 0x7F0403CE, 0x7F040413
    };
    public static final int[] attrIdSet061 = new int[]{
        0x7F040045, 0x7F040046, 0x7F040071, 0x7F040123, 
        0x7F0401D7, 0x7F040270, 0x7F0404A0, 0x7F040536
    };
    /**
     * Single id 0x7F0401E9, which also appears inside larger arrays such as attrIdSet001,
     * attrIdSet014 and attrIdSet027.
     */
    public static final int[] attrIdSet062 = new int[]{
        0x7F0401E9
    };
    public static final int[] attrIdSet063 = new int[]{
        0x7F040591
    };
    public static final int[] attrIdSet064 = new int[]{
        0x7F04011A, 0x7F0401E9, 0x7F040215, 0x7F040216, 
        0x7F04027E, 0x7F04047F, 0x7F04048D
    };
    /**
     * Two consecutive ids. attrIdSet067 holds only the first of them, 0x7F040077.
     */
    public static final int[] attrIdSet065 = new int[]{
        0x7F040077, 0x7F040078
    };
    public static final int[] attrIdSet066 = new int[]{
        0x0101000E, 0x7F04005E, 0x7F04005F, 0x7F040083, 
        0x7F0401E9, 0x7F0401FB, 0x7F040226, 0x7F040227, 
        0x7F04027E, 0x7F04028C, 0x7F040371, 0x7F040423, 
        0x7F04043F, 0x7F04046B, 0x7F040473, 0x7F04047F, 
        0x7F04058E
    };
    /**
     * Single id 0x7F040077, identical to index 0 of attrIdSet065.
     */
    public static final int[] attrIdSet067 = new int[]{
        0x7F040077
    };
    public static final int[] attrIdSet068 = new int[]{
        0x7F0402C3, 0x7F040321
    };
    /**
     * Seven consecutive ids, 0x7F04025B to 0x7F040261; 0x261 minus 0x25B is 6, which gives 7
     * entries.
     */
    public static final int[] attrIdSet069 = new int[]{
        0x7F04025B, 0x7F04025C, 0x7F04025D, 0x7F04025E, 
        0x7F04025F, 0x7F040260, 0x7F040261
    };
    /**
     * Ten ascending ids: five 0x0101 values, then five 0x7F04 values.
     */
    public static final int[] attrIdSet070 = new int[]{
        0x01010532, 0x01010533, 0x0101053F, 0x0101056F, 
        0x01010570, 0x7F040259, 0x7F040262, 0x7F040263, 
        0x7F040264, 0x7F040588
    };
    public static final int[] attrIdSet071 = new int[]{
        0x01010109, 0x01010200, 0x7F04026D
    };
    /**
     * Three ids. attrIdSet073 is this list without the middle 0x010100D0, and attrIdSet074 keeps
     * only its first entry.
     */
    public static final int[] attrIdSet072 = new int[]{
        0x01010003, 0x010100D0, 0x010100D1
    };
    /**
     * Two ids. Dropping 0x010100D0 from attrIdSet072 moves 0x010100D1 from index 2 to index 1.
     */
    public static final int[] attrIdSet073 = new int[]{
        0x01010003, 0x010100D1
    };
    /**
     * Single id 0x01010003, the first entry of attrIdSet072 and attrIdSet073.
     */
    public static final int[] attrIdSet074 = new int[]{
        0x01010003
    };
    /**
     * Twenty-nine ascending 0x7F04 ids. attrIdSet166 holds the same last twenty-eight, but
     * replaces the leading 0x7F04002A with 0x7F040029 and 0x7F04002B. Each shared id therefore
     * sits one index higher there; 0x7F040056, for example, is index 1 here and index 2 in
     * attrIdSet166.
     */
    public static final int[] attrIdSet075 = new int[]{
        0x7F04002A, 0x7F040056, 0x7F040229, 0x7F04022C, 
        0x7F04022D, 0x7F0403E4, 0x7F040401, 0x7F040402, 
        0x7F040422, 0x7F040425, 0x7F040426, 0x7F040427, 
        0x7F04043C, 0x7F04043D, 0x7F040441, 0x7F040442, 
        0x7F040443, 0x7F040444, 0x7F040445, 0x7F040447, 
        0x7F040448, 0x7F040449, 0x7F04044A, 0x7F04044B, 
        0x7F04044C, 0x7F04044D, 0x7F04044E, 0x7F04044F, 
        0x7F040597
    };
    /**
     * Twelve ascending ids, all in the 0x0101 range.
     */
    public static final int[] attrIdSet076 = new int[]{
        0x0101019D, 0x0101019E, 0x010101A1, 0x010101A2, 
        0x010101A3, 0x010101A4, 0x01010201, 0x0101020B, 
        0x01010510, 0x01010511, 0x01010512, 0x01010513
    };
    /**
     * Two 0x0101 ids; 0x010101A5 is also the first entry of attrIdSet048.
     */
    public static final int[] attrIdSet077 = new int[]{
        0x010101A5, 0x01010514
    };
    public static final int[] attrIdSet078 = new int[]{
        0x7F04003A, 0x7F040096, 0x7F040186, 0x7F04019C, 
        0x7F0403E3, 0x7F040440, 0x7F040446, 0x7F040451, 
        0x7F0405A1
    };
    public static final int[] attrIdSet079 = new int[]{
        0x7F04033A, 0x7F04033B, 0x7F04033C, 0x7F0403E6, 
        0x7F0403E8, 0x7F0403E9, 0x7F0403EB, 0x7F0403ED
    };
    /**
     * Eighteen ascending ids. The first twelve are 0x0101031F followed by the eleven entries of
     * attrIdSet193 in the same order, and six 0x7F04 ids follow.
     */
    public static final int[] attrIdSet080 = new int[]{
        0x0101031F, 0x01010320, 0x01010321, 0x01010322, 
        0x01010323, 0x01010324, 0x01010325, 0x01010326, 
        0x01010327, 0x01010328, 0x010103FA, 0x01010440, 
        0x7F0401A0, 0x7F04026F, 0x7F0403BA, 0x7F0403BC, 
        0x7F040581, 0x7F040583
    };
    /**
     * Twenty ascending ids. attrIdSet086 matches it for the first sixteen entries, then differs at
     * the end: this array ends 0x7F0405A3 to 0x7F0405A6, while that one ends 0x7F0405A2 to
     * 0x7F0405A5.
     */
    public static final int[] attrIdSet081 = new int[]{
        0x0101031F, 0x01010322, 0x01010323, 0x01010324, 
        0x01010325, 0x01010326, 0x01010327, 0x01010328, 
        0x010103FA, 0x01010440, 0x7F0401A0, 0x7F04026F, 
        0x7F0403BA, 0x7F0403BC, 0x7F040581, 0x7F040583, 
        0x7F0405A3, 0x7F0405A4, 0x7F0405A5, 0x7F0405A6
    };
    /**
     * One of three zero-length arrays in a row (attrIdSet082 to attrIdSet084). Each new array
     * expression creates its own object, so the three compare unequal with == although all have
     * length 0.
     */
    public static final int[] attrIdSet082 = new int[]{
    };
    public static final int[] attrIdSet083 = new int[]{
    };
    public static final int[] attrIdSet084 = new int[]{
    };
    /**
     * Twelve ascending 0x7F04 ids.
     */
    public static final int[] attrIdSet085 = new int[]{
        0x7F0401A0, 0x7F0401D2, 0x7F04026F, 0x7F0402CE, 
        0x7F0403BC, 0x7F0403F7, 0x7F0403F9, 0x7F0403FA, 
        0x7F0403FB, 0x7F0403FC, 0x7F040499, 0x7F040581
    };
    /**
     * Twenty ascending ids that differ from attrIdSet081 only in the last four. With 0x7F0405A2 at
     * index 16, the entries 0x7F0405A3 to 0x7F0405A5 sit one index higher here than in
     * attrIdSet081.
     */
    public static final int[] attrIdSet086 = new int[]{
        0x0101031F, 0x01010322, 0x01010323, 0x01010324, 
        0x01010325, 0x01010326, 0x01010327, 0x01010328, 
        0x010103FA, 0x01010440, 0x7F0401A0, 0x7F04026F, 
        0x7F0403BA, 0x7F0403BC, 0x7F040581, 0x7F040583, 
        0x7F0405A2, 0x7F0405A3, 0x7F0405A4, 0x7F0405A5
    };
    /**
     * Ten ascending 0x7F04 ids, ending with the consecutive run 0x7F040585 to 0x7F040587.
     */
    public static final int[] attrIdSet087 = new int[]{
        0x7F04026F, 0x7F0403BC, 0x7F0403BD, 0x7F0403BE, 
        0x7F0403D6, 0x7F0403D8, 0x7F0403D9, 0x7F040585, 
        0x7F040586, 0x7F040587
    };
    /**
     * Sixty-seven ascending ids: nine 0x0101 values, then fifty-eight 0x7F04 values. Its
     * 0x7F0402E2 to 0x7F040314 run skips both 0x7F040301 and 0x7F04030C.
     */
    public static final int[] attrIdSet088 = new int[]{
        0x010100C4, 0x010100F4, 0x010100F5, 0x010100F7, 
        0x010100F8, 0x010100F9, 0x010100FA, 0x010103B5, 
        0x010103B6, 0x7F040074, 0x7F040075, 0x7F040076, 
        0x7F0400E1, 0x7F040174, 0x7F0402E2, 0x7F0402E3, 
        0x7F0402E4, 0x7F0402E5, 0x7F0402E6, 0x7F0402E7, 
        0x7F0402E8, 0x7F0402E9, 0x7F0402EA, 0x7F0402EB, 
        0x7F0402EC, 0x7F0402ED, 0x7F0402EE, 0x7F0402EF, 
        0x7F0402F0, 0x7F0402F1, 0x7F0402F2, 0x7F0402F3, 
        0x7F0402F4, 0x7F0402F5, 0x7F0402F6, 0x7F0402F7, 
        0x7F0402F8, 0x7F0402F9, 0x7F0402FA, 0x7F0402FB, 
        0x7F0402FC, 0x7F0402FD, 0x7F0402FE, 0x7F0402FF, 
        0x7F040300, 0x7F040302, 0x7F040303, 0x7F040304, 
        0x7F040305, 0x7F040306, 0x7F040307, 0x7F040308, 
        0x7F040309, 0x7F04030A, 0x7F04030B, 0x7F04030D, 
        0x7F04030E, 0x7F04030F, 0x7F040310, 0x7F040311, 
        0x7F040312, 0x7F040313, 0x7F040314, 0x7F040370, 
        0x7F040375, 0x7F04038F, 0x7F040393
    };
    public static final int[] attrIdSet089 = new int[]{
        0x010100D4, 0x7F0400E0, 0x7F040271, 0x7F040322, 
        0x7F040468, 0x7F0404C0, 0x7F04058B
    };
    /**
     * Nine ascending ids: five 0x0101 values, then four 0x7F04 values.
     */
    public static final int[] attrIdSet090 = new int[]{
        0x010100AF, 0x010100C4, 0x01010126, 0x01010127, 
        0x01010128, 0x7F0401C7, 0x7F0401CC, 0x7F040376, 
        0x7F04047C
    };
    public static final int[] attrIdSet091 = new int[]{
        0x010100B3, 0x010100F4, 0x010100F5, 0x01010181
    };
    public static final int[] attrIdSet092 = new int[]{
        0x7F04029A, 0x7F04029E, 0x7F04057C
    };
    public static final int[] attrIdSet093 = new int[]{
        0x010102AC, 0x010102AD
    };
    /**
     * Five ids: the four of attrIdSet127 in the same order, plus 0x7F040591 (the only entry of
     * attrIdSet063) at index 4.
     */
    public static final int[] attrIdSet094 = new int[]{
        0x010100B2, 0x010101F8, 0x7F0401FD, 0x7F0401FE, 
        0x7F040591
    };
    public static final int[] attrIdSet095 = new int[]{
        0x7F040106, 0x7F040297, 0x7F040298
    };
    public static final int[] attrIdSet096 = new int[]{
        0x7F040335, 0x7F040338, 0x7F04047D, 0x7F0404FE, 
        0x7F0404FF, 0x7F040526, 0x7F040533
    };
    public static final int[] attrIdSet097 = new int[]{
        0x7F0402A4, 0x7F0402A5, 0x7F0402A6, 0x7F0402A7, 
        0x7F0403C0, 0x7F0403C1, 0x7F0403C2, 0x7F0403C3, 
        0x7F0403C4, 0x7F0403C5, 0x7F0403DE, 0x7F0403DF, 
        0x7F0403E0, 0x7F0403E1, 0x7F040589
    };
    public static final int[] attrIdSet098 = new int[]{
        0x7F040057, 0x7F040058, 0x7F040059, 0x7F04005A, 
        0x7F04005E
    };
    /**
     * Six consecutive ids, 0x7F04033D to 0x7F040342.
     */
    public static final int[] attrIdSet099 = new int[]{
        0x7F04033D, 0x7F04033E, 0x7F04033F, 0x7F040340, 
        0x7F040341, 0x7F040342
    };
    public static final int[] attrIdSet100 = new int[]{
        0x01010220, 0x0101048C, 0x7F0401DF, 0x7F040491, 
        0x7F040492, 0x7F040493, 0x7F040494
    };
    public static final int[] attrIdSet101 = new int[]{
        0x010100D4, 0x010101B7, 0x010101B8, 0x010101B9, 
        0x010101BA, 0x010101E5, 0x7F04005E, 0x7F04005F, 
        0x7F040190, 0x7F0401E9, 0x7F04028D, 0x7F04028F, 
        0x7F040290, 0x7F040291, 0x7F040294, 0x7F040295, 
        0x7F04043F, 0x7F04046B, 0x7F040473, 0x7F0404BF, 
        0x7F0404C0, 0x7F040563
    };
    public static final int[] attrIdSet102 = new int[]{
        0x0101000E, 0x7F0400E7, 0x7F040469, 0x7F040498
    };
    public static final int[] attrIdSet103 = new int[]{
        0x0101020D, 0x7F04005E, 0x7F0401AC, 0x7F0401AD, 
        0x7F0401AE, 0x7F0401AF, 0x7F0403D1, 0x7F04042F, 
        0x7F0405B2, 0x7F0405B3, 0x7F0405B4
    };
    public static final int[] attrIdSet104 = new int[]{
        0x010101B7, 0x010101B8, 0x010101B9, 0x010101BA, 
        0x7F0402B0, 0x7F0402BC, 0x7F0402BD, 0x7F0402C4, 
        0x7F0402C5, 0x7F0402CA
    };
    public static final int[] attrIdSet105 = new int[]{
        0x010101E5, 0x7F0400AC, 0x7F0400E9, 0x7F0400EB, 
        0x7F0400EC, 0x7F0400ED, 0x7F0400EE, 0x7F04043F, 
        0x7F04046B, 0x7F040473, 0x7F0404B6, 0x7F0404BF, 
        0x7F0404C0
    };
    /**
     * Eleven ascending ids. It contains both entries of attrIdSet109, 0x7F0400A7 at index 5 and
     * 0x7F040590 at index 10.
     */
    public static final int[] attrIdSet106 = new int[]{
        0x01010107, 0x7F04009D, 0x7F04009F, 0x7F0400A1, 
        0x7F0400A2, 0x7F0400A7, 0x7F0400DF, 0x7F0400F0, 
        0x7F0401FF, 0x7F040206, 0x7F040590
    };
    public static final int[] attrIdSet107 = new int[]{
        0x7F0404B7, 0x7F0404B8
    };
    public static final int[] attrIdSet108 = new int[]{
        0x7F0401C8, 0x7F0401CA, 0x7F0401CB, 0x7F0401CD, 
        0x7F0402D7
    };
    /**
     * Two ids. The second, 0x7F040590, is the only entry of attrIdSet181.
     */
    public static final int[] attrIdSet109 = new int[]{
        0x7F0400A7, 0x7F040590
    };
    /**
     * The pair 0x7F04046B and 0x7F040473, which also appears together in many larger arrays, such
     * as attrIdSet028 and attrIdSet029.
     */
    public static final int[] attrIdSet110 = new int[]{
        0x7F04046B, 0x7F040473
    };
    public static final int[] attrIdSet111 = new int[]{
        0x7F04053A, 0x7F04053B, 0x7F04053C, 0x7F04053D, 
        0x7F040577, 0x7F040578, 0x7F040579
    };
    /**
     * Three ids. It shares its last two entries with attrIdSet113 and differs only at index 0.
     */
    public static final int[] attrIdSet112 = new int[]{
        0x010104B6, 0x0101057F, 0x7F04031F
    };
    public static final int[] attrIdSet113 = new int[]{
        0x01010034, 0x0101057F, 0x7F04031F
    };
    public static final int[] attrIdSet114 = new int[]{
        0x7F04005E, 0x7F04010E, 0x7F0402CF
    };
    public static final int[] attrIdSet115 = new int[]{
        0x7F040334, 0x7F040337, 0x7F0403CA, 0x7F0404C8, 
        0x7F040554
    };
    /**
     * Two ids that also form the tail of attrIdSet150 and appear inside attrIdSet088.
     */
    public static final int[] attrIdSet116 = new int[]{
        0x7F040370, 0x7F040375
    };
    public static final int[] attrIdSet117 = new int[]{
        0x0101013F, 0x01010140, 0x7F04021C, 0x7F04021D, 
        0x7F04037A
    };
    public static final int[] attrIdSet118 = new int[]{
        0x0101000E, 0x010100D0, 0x01010194, 0x010101DE, 
        0x010101DF, 0x010101E0
    };
    /**
     * Twenty-three ascending ids: thirteen 0x0101 values, then ten 0x7F04 values.
     */
    public static final int[] attrIdSet119 = new int[]{
        0x01010002, 0x0101000E, 0x010100D0, 0x01010106, 
        0x01010194, 0x010101DE, 0x010101DF, 0x010101E1, 
        0x010101E2, 0x010101E3, 0x010101E4, 0x010101E5, 
        0x0101026F, 0x7F04000E, 0x7F040022, 0x7F040024, 
        0x7F040039, 0x7F040177, 0x7F040294, 0x7F040295, 
        0x7F0403D4, 0x7F04047A, 0x7F04056B
    };
    public static final int[] attrIdSet120 = new int[]{
        0x010100AE, 0x0101012C, 0x0101012D, 0x0101012E, 
        0x0101012F, 0x01010130, 0x01010131, 0x7F040421, 
        0x7F0404C1
    };
    /**
     * Six consecutive ids, 0x7F040394 to 0x7F040399.
     */
    public static final int[] attrIdSet121 = new int[]{
        0x7F040394, 0x7F040395, 0x7F040396, 0x7F040397, 
        0x7F040398, 0x7F040399
    };
    public static final int[] attrIdSet122 = new int[]{
        0x7F04003E, 0x7F0401D2, 0x7F0403B9, 0x7F0403BB, 
        0x7F0403F7, 0x7F040581
    };
    public static final int[] attrIdSet123 = new int[]{
        0x7F0403D7, 0x7F0403DA
    };
    public static final int[] attrIdSet124 = new int[]{
        0x7F040042, 0x7F04019D, 0x7F0402DA, 0x7F04039A, 
        0x7F0403BA, 0x7F040480
    };
    public static final int[] attrIdSet125 = new int[]{
        0x7F0401B0, 0x7F0402DB
    };
    public static final int[] attrIdSet126 = new int[]{
        0x7F0404FB, 0x7F0404FC, 0x7F0404FD
    };
    /**
     * Four ids, equal to the first four entries of attrIdSet094.
     */
    public static final int[] attrIdSet127 = new int[]{
        0x010100B2, 0x010101F8, 0x7F0401FD, 0x7F0401FE
    };
    public static final int[] attrIdSet128 = new int[]{
        0x010100D0, 0x7F0401BC, 0x7F0401FC, 0x7F040209, 
        0x7F0402D8, 0x7F04040A, 0x7F04040B, 0x7F04040C, 
        0x7F04040D, 0x7F04040E, 0x7F04043B
    };
    public static final int[] attrIdSet129 = new int[]{
        0x01010003, 0x010101ED, 0x7F040044, 0x7F0403D2
    };
    public static final int[] attrIdSet130 = new int[]{
        0x010104EE, 0x7F040000, 0x7F04038D, 0x7F04058D
    };
    public static final int[] attrIdSet131 = new int[]{
        0x7F0404AB
    };
    public static final int[] attrIdSet132 = new int[]{
        0x7F0403C7
    };
    public static final int[] attrIdSet133 = new int[]{
        0x7F0401B2
    };
    public static final int[] attrIdSet134 = new int[]{
        0x7F040274
    };
    public static final int[] attrIdSet135 = new int[]{
        0x01010155, 0x01010159, 0x010101A5, 0x7F040339, 
        0x7F04046B
    };
    public static final int[] attrIdSet136 = new int[]{
        0x7F040025, 0x7F04005E, 0x7F0401E9, 0x7F0402AE, 
        0x7F0402AF, 0x7F0402B4, 0x7F0402B5, 0x7F0402B9, 
        0x7F0402BA, 0x7F0402BB, 0x7F0402C7, 0x7F0402C8, 
        0x7F0402C9, 0x7F0402CA, 0x7F0402D4, 0x7F040388
    };
    public static final int[] attrIdSet137 = new int[]{
        0x7F040277, 0x7F0402B7, 0x7F04038A, 0x7F0403E6, 
        0x7F0403EB, 0x7F0403ED, 0x7F04046B, 0x7F040473
    };
    /**
     * Thirty-six ascending ids: four 0x0101 values, then thirty-two 0x7F04 values. The last,
     * 0x7F04056C, is at index 35.
     */
    public static final int[] attrIdSet138 = new int[]{
        0x010100B3, 0x010100D4, 0x010100DD, 0x0101011F, 
        0x7F040086, 0x7F0401CA, 0x7F0401CB, 0x7F0401DD, 
        0x7F0401E9, 0x7F040277, 0x7F0402AF, 0x7F0402B1, 
        0x7F0402B3, 0x7F0402B4, 0x7F0402B5, 0x7F0402B6, 
        0x7F0402BB, 0x7F0402BC, 0x7F0402BD, 0x7F0402BE, 
        0x7F0402BF, 0x7F0402C0, 0x7F0402C1, 0x7F0402C2, 
        0x7F0402C6, 0x7F0402C8, 0x7F0402CA, 0x7F0402CB, 
        0x7F040388, 0x7F04046B, 0x7F040473, 0x7F0404C2, 
        0x7F0404C3, 0x7F0404C4, 0x7F0404C5, 0x7F04056C
    };
    public static final int[] attrIdSet139 = new int[]{
        0x01010001, 0x010100D0, 0x7F040450
    };
    public static final int[] attrIdSet140 = new int[]{
        0x7F04010A, 0x7F0404F9
    };
    public static final int[] attrIdSet141 = new int[]{
        0x7F0401CF, 0x7F0401D0, 0x7F0401D1, 0x7F04031E, 
        0x7F04036C, 0x7F040374, 0x7F0403BF, 0x7F0403CF, 
        0x7F0403DB, 0x7F04056E, 0x7F04056F, 0x7F040570
    };
    /**
     * Twenty-three ascending 0x7F04 ids. attrIdSet178 is this list with 0x7F040040, 0x7F04048A and
     * 0x7F04048C added, which gives 26 entries.
     */
    public static final int[] attrIdSet142 = new int[]{
        0x7F04002C, 0x7F04002D, 0x7F040072, 0x7F040073, 
        0x7F040097, 0x7F040188, 0x7F040407, 0x7F040408, 
        0x7F040439, 0x7F040456, 0x7F040457, 0x7F040458, 
        0x7F040459, 0x7F04045A, 0x7F040485, 0x7F040486, 
        0x7F040487, 0x7F040488, 0x7F040489, 0x7F04048B, 
        0x7F04054F, 0x7F040571, 0x7F04058A
    };
    /**
     * Thirty ascending 0x7F04 ids. attrIdSet179 is this list with 0x7F040040, 0x7F040047,
     * 0x7F040072, 0x7F04048A and 0x7F04048C added, which gives 35 entries.
     */
    public static final int[] attrIdSet143 = new int[]{
        0x7F04002C, 0x7F04002D, 0x7F040052, 0x7F040073, 
        0x7F040097, 0x7F040188, 0x7F0401B7, 0x7F040282, 
        0x7F040283, 0x7F0402CC, 0x7F040407, 0x7F040408, 
        0x7F040409, 0x7F040439, 0x7F04043A, 0x7F040456, 
        0x7F040457, 0x7F040458, 0x7F040459, 0x7F04045A, 
        0x7F040484, 0x7F040489, 0x7F04048B, 0x7F04048E, 
        0x7F0404D3, 0x7F04054F, 0x7F040571, 0x7F04058A, 
        0x7F040592, 0x7F040593
    };
    public static final int[] attrIdSet144 = new int[]{
        0x01010176, 0x010102C9, 0x7F0403E2
    };
    public static final int[] attrIdSet145 = new int[]{
        0x7F0404B3
    };
    /**
     * Thirty-six ascending ids: sixteen 0x0101 values at indexes 0 to 15, then twenty 0x7F04
     * values at indexes 16 to 35.
     */
    public static final int[] attrIdSet146 = new int[]{
        0x01010002, 0x0101000D, 0x0101000E, 0x010100F2, 
        0x010101E1, 0x010101E6, 0x010101E8, 0x010101E9, 
        0x010101EA, 0x010101EB, 0x010101EC, 0x010101ED, 
        0x010101EE, 0x010102E3, 0x0101055C, 0x01010561, 
        0x7F040034, 0x7F040036, 0x7F0401B6, 0x7F0401BA, 
        0x7F0401EE, 0x7F0401F0, 0x7F04026E, 0x7F04028D, 
        0x7F040292, 0x7F0402AD, 0x7F0402CD, 0x7F0402D9, 
        0x7F0403DC, 0x7F0403FE, 0x7F040464, 0x7F040477, 
        0x7F040497, 0x7F0404D0, 0x7F040553, 0x7F0405A7
    };
    /**
     * Four ids, identical in content and order to attrIdSet148 but a separate array object.
     */
    public static final int[] attrIdSet147 = new int[]{
        0x010100F2, 0x01010129, 0x0101012A, 0x7F040035
    };
    public static final int[] attrIdSet148 = new int[]{
        0x010100F2, 0x01010129, 0x0101012A, 0x7F040035
    };
    public static final int[] attrIdSet149 = new int[]{
        0x010101E7, 0x7F0402A3, 0x7F0403DD
    };
    /**
     * Four ids: two 0x0101 values, then the two ids of attrIdSet116 at indexes 2 and 3.
     */
    public static final int[] attrIdSet150 = new int[]{
        0x0101011F, 0x01010120, 0x7F040370, 0x7F040375
    };
    public static final int[] attrIdSet151 = new int[]{
        0x7F0400E2, 0x7F0401C1, 0x7F0401E2, 0x7F0401E7, 
        0x7F040414, 0x7F040415, 0x7F040416, 0x7F040417, 
        0x7F040418, 0x7F040419, 0x7F04041A, 0x7F04041B, 
        0x7F04041C, 0x7F04041D, 0x7F040462, 0x7F0404D6, 
        0x7F0404D7
    };
    /**
     * Five ascending ids mixing values from both ranges; its last entry, 0x7F040599, is also the
     * last entry of attrIdSet050.
     */
    public static final int[] attrIdSet152 = new int[]{
        0x010100DC, 0x0101031F, 0x7F040301, 0x7F0403BA, 
        0x7F040599
    };
    public static final int[] attrIdSet153 = new int[]{
        0x7F040359
    };
    public static final int[] attrIdSet154 = new int[]{
        0x7F040391, 0x7F040594
    };
    public static final int[] attrIdSet155 = new int[]{
        0x7F0403E5, 0x7F0403EC
    };
    public static final int[] attrIdSet156 = new int[]{
        0x010100C4, 0x010100EB, 0x010100F1, 0x7F04022E, 
        0x7F04022F, 0x7F040230, 0x7F040231, 0x7F040232, 
        0x7F0402DC, 0x7F04043E, 0x7F04049F, 0x7F0404A9
    };
    public static final int[] attrIdSet157 = new int[]{
        0x7F0402A8
    };
    public static final int[] attrIdSet158 = new int[]{
        0x7F04007E
    };
    public static final int[] attrIdSet159 = new int[]{
        0x01010034, 0x0101014F, 0x01010150, 0x7F04005E, 
        0x7F0401B1, 0x7F0401B4, 0x7F0401E9, 0x7F04026C, 
        0x7F04027F, 0x7F0403CA, 0x7F0404BF, 0x7F0404C0, 
        0x7F040552
    };
    public static final int[] attrIdSet160 = new int[]{
        0x01010034, 0x010100DA, 0x0101011F, 0x0101014F, 
        0x01010150, 0x01010220, 0x01010264, 0x7F04003C, 
        0x7F04003D, 0x7F04004B, 0x7F040053, 0x7F04005E, 
        0x7F040110, 0x7F04016F, 0x7F0401B3, 0x7F040273, 
        0x7F040277, 0x7F04027F, 0x7F040296, 0x7F0402D9, 
        0x7F04042A, 0x7F04042B, 0x7F04045B, 0x7F04045C, 
        0x7F04045D, 0x7F0404C6, 0x7F0404CF, 0x7F04058F, 
        0x7F04059A
    };
    public static final int[] attrIdSet161 = new int[]{
        0x010100F2, 0x01010136, 0x7F04002F, 0x7F04038E, 
        0x7F040461, 0x7F040481, 0x7F04058C
    };
    /**
     * Ten ids spanning 0x7F04018B to 0x7F040195 with only 0x7F040190 skipped: 0x195 minus 0x18B
     * plus 1 is 11, minus one gap gives 10.
     */
    public static final int[] attrIdSet162 = new int[]{
        0x7F04018B, 0x7F04018C, 0x7F04018D, 0x7F04018E, 
        0x7F04018F, 0x7F040191, 0x7F040192, 0x7F040193, 
        0x7F040194, 0x7F040195
    };
    public static final int[] attrIdSet163 = new int[]{
        0x7F04017E, 0x7F04017F, 0x7F040180, 0x7F040181, 
        0x7F040182, 0x7F040183, 0x7F040184, 0x7F04046B, 
        0x7F040473, 0x7F0404BF, 0x7F0404C0
    };
    public static final int[] attrIdSet164 = new int[]{
        0x0101011F, 0x01010120, 0x01010440, 0x7F04005E, 
        0x7F040079, 0x7F04018A, 0x7F04046B, 0x7F040473
    };
    public static final int[] attrIdSet165 = new int[]{
        0x7F0400A4, 0x7F04014C, 0x7F040452
    };
    public static final int[] attrIdSet166 = new int[]{
        0x7F040029, 0x7F04002B, 0x7F040056, 0x7F040229, 
        0x7F04022C, 0x7F04022D, 0x7F0403E4, 0x7F040401, 
        0x7F040402, 0x7F040422, 0x7F040425, 0x7F040426, 
        0x7F040427, 0x7F04043C, 0x7F04043D, 0x7F040441, 
        0x7F040442, 0x7F040443, 0x7F040444, 0x7F040445, 
        0x7F040447, 0x7F040448, 0x7F040449, 0x7F04044A, 
        0x7F04044B, 0x7F04044C, 0x7F04044D, 0x7F04044E, 
        0x7F04044F, 0x7F040597
    };
    /**
     * Thirty ascending ids: five 0x0101 values, then twenty-five 0x7F04 values.
     */
    public static final int[] attrIdSet167 = new int[]{
        0x0101000E, 0x01010024, 0x01010146, 0x010102DE, 
        0x010102DF, 0x7F040275, 0x7F040276, 0x7F0402D2, 
        0x7F0402D3, 0x7F040392, 0x7F040537, 0x7F040538, 
        0x7F040539, 0x7F04053E, 0x7F04053F, 0x7F040540, 
        0x7F040544, 0x7F040545, 0x7F040546, 0x7F040547, 
        0x7F040548, 0x7F04054C, 0x7F04054D, 0x7F04054E, 
        0x7F040573, 0x7F040574, 0x7F040575, 0x7F04057A, 
        0x7F04057B, 0x7F04057C
    };
    public static final int[] attrIdSet168 = new int[]{
        0x7F04049B, 0x7F04049C, 0x7F04049D
    };
    public static final int[] attrIdSet169 = new int[]{
        0x0101011F, 0x7F040023, 0x7F04003F, 0x7F04005B, 
        0x7F04005E, 0x7F04005F, 0x7F0401E9, 0x7F04036D, 
        0x7F04046B, 0x7F040473
    };
    public static final int[] attrIdSet170 = new int[]{
        0x010100B2, 0x01010176, 0x0101017B, 0x01010262, 
        0x7F040411
    };
    public static final int[] attrIdSet171 = new int[]{
        0x7F040424, 0x7F04045F, 0x7F040460
    };
    public static final int[] attrIdSet172 = new int[]{
        0x7F040109, 0x7F040234, 0x7F040235, 0x7F0404A3, 
        0x7F0404A4, 0x7F0404A5, 0x7F0404A6
    };
    /**
     * Five ids. The last four, 0x7F0404A3 to 0x7F0404A6, are also the last four of attrIdSet172.
     */
    public static final int[] attrIdSet173 = new int[]{
        0x7F040400, 0x7F0404A3, 0x7F0404A4, 0x7F0404A5, 
        0x7F0404A6
    };
    public static final int[] attrIdSet174 = new int[]{
        0x010100D0, 0x7F040175
    };
    /**
     * Same six ids in the same order as attrIdSet011.
     */
    public static final int[] attrIdSet175 = new int[]{
        0x0101011C, 0x01010194, 0x01010195, 0x01010196, 
        0x0101030C, 0x0101030D
    };
    /**
     * Single id 0x01010199, also in attrIdSet012 and attrIdSet013.
     */
    public static final int[] attrIdSet176 = new int[]{
        0x01010199
    };
    public static final int[] attrIdSet177 = new int[]{
        0x7F0401B5
    };
    /**
     * Twenty-six ascending 0x7F04 ids; see attrIdSet142 for the three it adds.
     */
    public static final int[] attrIdSet178 = new int[]{
        0x7F04002C, 0x7F04002D, 0x7F040040, 0x7F040072, 
        0x7F040073, 0x7F040097, 0x7F040188, 0x7F040407, 
        0x7F040408, 0x7F040439, 0x7F040456, 0x7F040457, 
        0x7F040458, 0x7F040459, 0x7F04045A, 0x7F040485, 
        0x7F040486, 0x7F040487, 0x7F040488, 0x7F040489, 
        0x7F04048A, 0x7F04048B, 0x7F04048C, 0x7F04054F, 
        0x7F040571, 0x7F04058A
    };
    /**
     * Thirty-five ascending 0x7F04 ids; see attrIdSet143 for the five it adds.
     */
    public static final int[] attrIdSet179 = new int[]{
        0x7F04002C, 0x7F04002D, 0x7F040040, 0x7F040047, 
        0x7F040052, 0x7F040072, 0x7F040073, 0x7F040097, 
        0x7F040188, 0x7F0401B7, 0x7F040282, 0x7F040283, 
        0x7F0402CC, 0x7F040407, 0x7F040408, 0x7F040409, 
        0x7F040439, 0x7F04043A, 0x7F040456, 0x7F040457, 
        0x7F040458, 0x7F040459, 0x7F04045A, 0x7F040484, 
        0x7F040489, 0x7F04048A, 0x7F04048B, 0x7F04048C, 
        0x7F04048E, 0x7F0404D3, 0x7F04054F, 0x7F040571, 
        0x7F04058A, 0x7F040592, 0x7F040593
    };
    public static final int[] attrIdSet180 = new int[]{
        0x01010124, 0x01010125, 0x01010142, 0x7F040482, 
        0x7F0404A7, 0x7F0404D4, 0x7F0404D5, 0x7F0404D9, 
        0x7F040541, 0x7F040542, 0x7F040543, 0x7F040572, 
        0x7F04057E, 0x7F04057F
    };
    public static final int[] attrIdSet181 = new int[]{
        0x7F040590
    };
    /**
     * Ten ids with the same contents and order as attrIdSet183, but a distinct object;
     * attrIdSet038 holds a six-id subset of them.
     */
    public static final int[] attrIdSet182 = new int[]{
        0x010101EF, 0x010101F0, 0x010101F1, 0x0101036B, 
        0x0101036C, 0x7F0401C5, 0x7F0404D1, 0x7F0404D2, 
        0x7F0404DA, 0x7F0404DB
    };
    public static final int[] attrIdSet183 = new int[]{
        0x010101EF, 0x010101F0, 0x010101F1, 0x0101036B, 
        0x0101036C, 0x7F0401C5, 0x7F0404D1, 0x7F0404D2, 
        0x7F0404DA, 0x7F0404DB
    };
    public static final int[] attrIdSet184 = new int[]{
        0x01010002, 0x010100F2, 0x0101014F
    };
    /**
     * Twenty-seven ids covering 0x7F0404DC to 0x7F0404F8 except 0x7F0404F2 and 0x7F0404F5: that
     * span holds 29 values, minus two gaps gives 27.
     */
    public static final int[] attrIdSet185 = new int[]{
        0x7F0404DC, 0x7F0404DD, 0x7F0404DE, 0x7F0404DF, 
        0x7F0404E0, 0x7F0404E1, 0x7F0404E2, 0x7F0404E3, 
        0x7F0404E4, 0x7F0404E5, 0x7F0404E6, 0x7F0404E7, 
        0x7F0404E8, 0x7F0404E9, 0x7F0404EA, 0x7F0404EB, 
        0x7F0404EC, 0x7F0404ED, 0x7F0404EE, 0x7F0404EF, 
        0x7F0404F0, 0x7F0404F1, 0x7F0404F3, 0x7F0404F4, 
        0x7F0404F6, 0x7F0404F7, 0x7F0404F8
    };
    public static final int[] attrIdSet186 = new int[]{
        0x01010095, 0x01010096, 0x01010097, 0x01010098, 
        0x0101009A, 0x0101009B, 0x01010161, 0x01010162, 
        0x01010163, 0x01010164, 0x010103AC, 0x01010585, 
        0x7F04025A, 0x7F040263, 0x7F040500, 0x7F040532
    };
    public static final int[] attrIdSet187 = new int[]{
        0x7F04052D
    };
    /**
     * Seventy-four ascending ids: seven 0x0101 values, then sixty-seven 0x7F04 values, ending with
     * 0x7F0404CE at index 73.
     */
    public static final int[] attrIdSet188 = new int[]{
        0x0101000E, 0x0101009A, 0x0101011F, 0x0101013F, 
        0x01010150, 0x01010157, 0x0101015A, 0x7F04008B, 
        0x7F04008C, 0x7F04008D, 0x7F04008E, 0x7F04008F, 
        0x7F040090, 0x7F040091, 0x7F040092, 0x7F040093, 
        0x7F040094, 0x7F040095, 0x7F040196, 0x7F040197, 
        0x7F040198, 0x7F040199, 0x7F04019A, 0x7F04019B, 
        0x7F04019E, 0x7F04019F, 0x7F0401F1, 0x7F0401F2, 
        0x7F0401F3, 0x7F0401F4, 0x7F0401F5, 0x7F0401F6, 
        0x7F0401F7, 0x7F0401F8, 0x7F040200, 0x7F040201, 
        0x7F040202, 0x7F040203, 0x7F040204, 0x7F040205, 
        0x7F040207, 0x7F040208, 0x7F04020C, 0x7F040279, 
        0x7F04027A, 0x7F04027B, 0x7F04027C, 0x7F040284, 
        0x7F040285, 0x7F040286, 0x7F040287, 0x7F0403F2, 
        0x7F0403F3, 0x7F0403F4, 0x7F0403F5, 0x7F0403F6, 
        0x7F040403, 0x7F040404, 0x7F040405, 0x7F04041E, 
        0x7F04041F, 0x7F040420, 0x7F04046B, 0x7F040473, 
        0x7F0404AC, 0x7F0404AD, 0x7F0404AE, 0x7F0404AF, 
        0x7F0404B0, 0x7F0404B1, 0x7F0404B2, 0x7F0404CC, 
        0x7F0404CD, 0x7F0404CE
    };
    public static final int[] attrIdSet189 = new int[]{
        0x01010034, 0x7F0401F9, 0x7F0401FA
    };
    public static final int[] attrIdSet190 = new int[]{
        0x01010095, 0x01010098, 0x010100D4, 0x7F04010B, 
        0x7F040265, 0x7F040266, 0x7F040267, 0x7F040268, 
        0x7F040269, 0x7F04026A, 0x7F040320, 0x7F040467, 
        0x7F040468, 0x7F04055D, 0x7F04056D
    };
    /**
     * Thirty ascending ids: two 0x0101 values, then twenty-eight 0x7F04 values that include the
     * run 0x7F040178 to 0x7F04017D.
     */
    public static final int[] attrIdSet191 = new int[]{
        0x010100AF, 0x01010140, 0x7F04009E, 0x7F040118, 
        0x7F040119, 0x7F040178, 0x7F040179, 0x7F04017A, 
        0x7F04017B, 0x7F04017C, 0x7F04017D, 0x7F040333, 
        0x7F040336, 0x7F04036E, 0x7F040388, 0x7F0403C8, 
        0x7F0403C9, 0x7F040411, 0x7F0404C7, 0x7F0404C9, 
        0x7F0404CA, 0x7F040553, 0x7F040557, 0x7F040558, 
        0x7F040559, 0x7F04055A, 0x7F04055B, 0x7F04055C, 
        0x7F04055F, 0x7F040560
    };
    public static final int[] attrIdSet192 = new int[]{
        0x01010034, 0x01010098, 0x010100D5, 0x010100F6, 
        0x0101013F, 0x01010140, 0x0101014F, 0x7F04005E, 
        0x7F04047E
    };
    /**
     * Eleven 0x0101 ids, nine of them the consecutive run 0x01010320 to 0x01010328.
     */
    public static final int[] attrIdSet193 = new int[]{
        0x01010320, 0x01010321, 0x01010322, 0x01010323, 
        0x01010324, 0x01010325, 0x01010326, 0x01010327, 
        0x01010328, 0x010103FA, 0x01010440
    };
    public static final int[] attrIdSet194 = new int[]{
        0x010100D0, 0x7F040051, 0x7F040172, 0x7F040173, 
        0x7F0401E3, 0x7F0402DB, 0x7F0403B7, 0x7F0403F7, 
        0x7F0404AA, 0x7F040580, 0x7F040582
    };
    public static final int[] attrIdSet195 = new int[]{
        0x010100D4, 0x7F040228, 0x7F04022A, 0x7F04022B, 
        0x7F040468
    };
    /**
     * Five ids. Index 0, 0x7F040175, is also the second entry of attrIdSet174.
     */
    public static final int[] attrIdSet196 = new int[]{
        0x7F040175, 0x7F040434, 0x7F040435, 0x7F040436, 
        0x7F040437
    };
    public static final int[] attrIdSet197 = new int[]{
        0x01010000, 0x010100DA, 0x7F0403E7, 0x7F0403EA, 
        0x7F040535
    };
    public static final int[] attrIdSet198 = new int[]{
        0x010100D4, 0x7F04005E, 0x7F04005F
    };
    /**
     * Single id 0x010100C4, which is the first entry of attrIdSet042, attrIdSet050, attrIdSet051,
     * attrIdSet053, attrIdSet088 and attrIdSet156.
     */
    public static final int[] attrIdSet199 = new int[]{
        0x010100C4
    };
    /**
     * Six consecutive ids, 0x7F04059B to 0x7F0405A0.
     */
    public static final int[] attrIdSet200 = new int[]{
        0x7F04059B, 0x7F04059C, 0x7F04059D, 0x7F04059E, 
        0x7F04059F, 0x7F0405A0
    };
    public static final int[] attrIdSet201 = new int[]{
        0x010100D0, 0x010100F2, 0x010100F3
    };
    /**
     * Six ids. Together with attrIdSet203 and attrIdSet204, it splits the fourteen values
     * 0x7F040161 to 0x7F04016E so that each value appears in exactly one of the three arrays.
     */
    public static final int[] attrIdSet202 = new int[]{
        0x7F040161, 0x7F040163, 0x7F040164, 0x7F04016A, 
        0x7F04016B, 0x7F04016D
    };
    /**
     * Six ids from the same 0x7F040161 to 0x7F04016E span, none of them shared with attrIdSet202
     * or attrIdSet204.
     */
    public static final int[] attrIdSet203 = new int[]{
        0x7F040162, 0x7F040166, 0x7F040167, 0x7F040168, 
        0x7F040169, 0x7F04016E
    };
    /**
     * The two values left over from that span, 0x7F040165 and 0x7F04016C; 6 + 6 + 2 gives the
     * fourteen values.
     */
    public static final int[] attrIdSet204 = new int[]{
        0x7F040165, 0x7F04016C
    };
}
