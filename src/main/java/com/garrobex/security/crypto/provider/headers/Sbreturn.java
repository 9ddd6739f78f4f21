/*
 * Defines integer status codes as named constants and builds a reverse lookup from each registered
 * code value to a symbolic name string. The constants fall into numeric blocks marked by base
 * values such as ERR_SBI_BASE1 (0x3000), ERR_SB_BASE1 (0xE000) and ERR_SB_BASE2 (0xF000), with
 * related codes sharing a high byte. A static initializer fills a HashMap through add, then
 * replaces the field with an unmodifiable view, so every add must run before that wrap.
 * getErrorNames hands out that view for translating a numeric code into its name. Where two
 * registrations share a value, the later add replaces the earlier name.
 */
package com.garrobex.security.crypto.provider.headers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holder for code constants and the value-to-name table; it is never instantiated. Every constant
 * is at most 0xFFFF, so each code fits in an unsigned 16-bit value even though it is stored as an
 * int.
 */
public class Sbreturn {
  /**
   * Zero, the same value as SUCCESS. Both are registered in the map, but the SB_SUCCESS
   * registration runs later and takes key 0.
   */
  public static final int CIC_BASE = 0x0;
  /**
   * The first four bases are spaced 0x1000 apart: 0x1000, 0x2000, 0x3000 and 0x4000, then 0x5000
   * and 0x6000 follow.
   */
  public static final int ERR_SSL_BASE = 0x1000;
  public static final int ERR_WTLS_BASE = 0x2000;
  /**
   * Most codes named ERR_NULL_PROVIDER through ERR_KS_NOT_SUPPORTED (0x3001 to 0x3097) sit just
   * above this base. The sub-bases ERR_CS_BASE to ERR_ES_BASE (0x3100 to 0x3D00) lie in the same
   * 0x3xxx block.
   */
  public static final int ERR_SBI_BASE1 = 0x3000;
  public static final int ERR_SBI_BASE2 = 0x4000;
  public static final int ERR_TPC_BASE = 0x5000;
  public static final int ERR_SMALL_BASE = 0x6000;
  /**
   * These three values sit between ERR_SMALL_BASE (0x6000) and 0x7000, spaced 0x80 apart: 0x6E80,
   * 0x6F00 and 0x6F80.
   */
  public static final int ERR_CODE_SIGN = 0x6E80;
  public static final int ERR_ETS_TB_BASE = 0x6F00;
  public static final int ERR_STORE_BASE = 0x6F80;
  /**
   * Codes 0xE101 through 0xEF03 lie above this base and below ERR_SB_BASE2. Their second hex digit
   * groups them into the 0xE1, 0xE2, 0xE3, 0xE4, 0xE6, 0xE7, 0xE8, 0xE9, 0xEA and 0xEF runs
   * declared below.
   */
  public static final int ERR_SB_BASE1 = 0xE000;
  /**
   * The FAIL_ codes (0xF001 and up), the two modulus codes at 0xFC02/0xFC03 and
   * ERR_POINT_AT_INFINITY at 0xFF00 all lie above this base. A code's ERR_ or FAIL_ prefix
   * therefore does not say which side of 0xF000 it falls on.
   */
  public static final int ERR_SB_BASE2 = 0xF000;
  /**
   * Zero is the success value. Every other constant in this class is nonzero except CIC_BASE,
   * which shares it.
   */
  public static final int SUCCESS = 0;
  /**
   * The two highest values here occupy the top of the 16-bit range: 0xFFFE is 65534 and 0xFFFF
   * (FAILURE) is 65535.
   */
  public static final int NOT_IMPLEMENTED = 0xFFFE;
  public static final int FAILURE = 0xFFFF;
  /**
   * Start of the 0xE1 run. It is contiguous from 0xE101 to 0xE12E, which is 46 codes, one per
   * line. Example: 0xE101 is 57344 + 256 + 1 = 57601 decimal, and getErrorNames().get(57601)
   * yields "SB_ERR_NULL_PARAMS".
   */
  public static final int ERR_NULL_PARAMS = 0xE101;
  public static final int ERR_NULL_PARAMS_PTR = 0xE102;
  public static final int ERR_BAD_PARAMS = 0xE103;
  public static final int ERR_NULL_CONTEXT = 0xE104;
  public static final int ERR_NULL_CONTEXT_PTR = 0xE105;
  public static final int ERR_BAD_CONTEXT = 0xE106;
  public static final int ERR_NULL_RNG = 0xE107;
  public static final int ERR_NO_RNG = 0xE108;
  public static final int ERR_BAD_RNG_TYPE = 0xE109;
  public static final int ERR_BAD_RNG_CONTEXT = 0xE10A;
  public static final int ERR_BAD_YIELD_CONTEXT = 0xE10B;
  public static final int ERR_NULL_KEY = 0xE10C;
  public static final int ERR_NULL_KEY_PTR = 0xE10D;
  public static final int ERR_BAD_KEY = 0xE10E;
  public static final int ERR_NULL_KEY_LEN = 0xE10F;
  public static final int ERR_BAD_KEY_LEN = 0xE110;
  public static final int ERR_NULL_PRIVATE_KEY = 0xE111;
  public static final int ERR_BAD_PRIVATE_KEY = 0xE112;
  public static final int ERR_NULL_PRI_KEY_BUF = 0xE113;
  public static final int ERR_BAD_PRI_KEY_BUF_LEN = 0xE114;
  public static final int ERR_NULL_PUBLIC_KEY = 0xE115;
  public static final int ERR_BAD_PUBLIC_KEY = 0xE116;
  public static final int ERR_NULL_PUB_KEY_BUF = 0xE117;
  public static final int ERR_BAD_PUB_KEY_BUF_LEN = 0xE118;
  public static final int ERR_NULL_INPUT = 0xE119;
  public static final int ERR_NULL_INPUT_LEN = 0xE11A;
  public static final int ERR_BAD_INPUT_LEN = 0xE11B;
  public static final int ERR_NULL_INPUT_BUF = 0xE11C;
  public static final int ERR_BAD_INPUT_BUF_LEN = 0xE11D;
  public static final int ERR_BAD_INPUT = 0xE11E;
  public static final int ERR_NULL_OUTPUT = 0xE11F;
  public static final int ERR_NULL_OUTPUT_BUF = 0xE120;
  public static final int ERR_NULL_OUTPUT_BUF_LEN_PTR = 0xE121;
  public static final int ERR_NULL_OUTPUT_BUF_LEN = 0xE122;
  public static final int ERR_BAD_OUTPUT_BUF_LEN = 0xE123;
  public static final int ERR_NULL_ADDINFO = 0xE124;
  public static final int ERR_BAD_ALG = 0xE125;
  public static final int ERR_BAD_FLAG = 0xE126;
  public static final int ERR_NULL_BUFFER = 0xE127;
  public static final int ERR_NULL_LENGTH = 0xE128;
  public static final int ERR_BAD_LENGTH = 0xE129;
  /**
   * 0xE12A sits inside the general parameter run. No other code shares this value, so its map
   * entry is unique.
   */
  public static final int ERR_OVERFLOW = 0xE12A;
  public static final int ERR_NULL_HASH_INFO = 0xE12B;
  public static final int ERR_PRI_KEY_NOT_EXPORTABLE = 0xE12C;
  public static final int ERR_PUB_KEY_NOT_EXPORTABLE = 0xE12D;
  public static final int ERR_SYM_KEY_NOT_EXPORTABLE = 0xE12E;
  /**
   * The 0xE2 run, 0xE201 to 0xE208, alternates NULL and BAD codes for each ephemeral or remote key
   * name.
   */
  public static final int ERR_NULL_EPHEM_PRI_KEY = 0xE201;
  public static final int ERR_BAD_EPHEM_PRI_KEY = 0xE202;
  public static final int ERR_NULL_EPHEM_PUB_KEY = 0xE203;
  public static final int ERR_BAD_EPHEM_PUB_KEY = 0xE204;
  public static final int ERR_NULL_REM_EPHEM_PUB_KEY = 0xE205;
  public static final int ERR_BAD_REM_EPHEM_PUB_KEY = 0xE206;
  public static final int ERR_NULL_REM_PUB_KEY = 0xE207;
  public static final int ERR_BAD_REM_PUB_KEY = 0xE208;
  /**
   * The 0xE3 run skips 0xE304: values go 0xE301, 0xE302, 0xE303 and then 0xE305. Do not derive a
   * neighbour's code by adding one.
   */
  public static final int ERR_NULL_SIGNATURE = 0xE301;
  public static final int ERR_NULL_SIGNATURE_LEN = 0xE302;
  public static final int ERR_BAD_SIGNATURE_LEN = 0xE303;
  public static final int ERR_NULL_S_VALUE = 0xE305;
  public static final int ERR_NULL_S_VALUE_LEN = 0xE306;
  public static final int ERR_BAD_S_VALUE_LEN = 0xE307;
  public static final int ERR_NULL_R_VALUE = 0xE308;
  public static final int ERR_NULL_R_VALUE_LEN = 0xE309;
  public static final int ERR_BAD_R_VALUE_LEN = 0xE30A;
  public static final int ERR_BAD_HASH_TYPE = 0xE30B;
  /**
   * The 0xE4 run, 0xE401 to 0xE406, again pairs NULL, NULL_PTR and BAD variants. No 0xE5 codes are
   * defined, so the next run starts at 0xE601.
   */
  public static final int ERR_NULL_ORDER_INT = 0xE401;
  public static final int ERR_NULL_ORDER_INT_PTR = 0xE402;
  public static final int ERR_BAD_ORDER_INT = 0xE403;
  public static final int ERR_NULL_ECPOINT = 0xE404;
  public static final int ERR_NULL_ECPOINT_PTR = 0xE405;
  public static final int ERR_BAD_ECPOINT = 0xE406;
  /**
   * The 0xE6 run uses a NULL, BAD_LEN, BAD triple for each of P, Q and G, which gives nine codes
   * from 0xE601 to 0xE609.
   */
  public static final int ERR_NULL_IDLC_P = 0xE601;
  public static final int ERR_BAD_IDLC_P_LEN = 0xE602;
  public static final int ERR_BAD_IDLC_P = 0xE603;
  public static final int ERR_NULL_IDLC_Q = 0xE604;
  public static final int ERR_BAD_IDLC_Q_LEN = 0xE605;
  public static final int ERR_BAD_IDLC_Q = 0xE606;
  public static final int ERR_NULL_IDLC_G = 0xE607;
  public static final int ERR_BAD_IDLC_G_LEN = 0xE608;
  public static final int ERR_BAD_IDLC_G = 0xE609;
  /**
   * The 0xE7 run starts at 0xE701 and follows the same NULL, BAD_LEN, BAD triple pattern for each
   * RSA component.
   */
  public static final int ERR_BAD_PUB_EXP_LEN = 0xE701;
  public static final int ERR_NULL_RSA_N = 0xE702;
  public static final int ERR_BAD_RSA_N_LEN = 0xE703;
  public static final int ERR_BAD_RSA_N = 0xE704;
  public static final int ERR_NULL_RSA_E = 0xE705;
  public static final int ERR_BAD_RSA_E_LEN = 0xE706;
  public static final int ERR_BAD_RSA_E = 0xE707;
  public static final int ERR_NULL_RSA_D = 0xE708;
  public static final int ERR_BAD_RSA_D_LEN = 0xE709;
  public static final int ERR_BAD_RSA_D = 0xE70A;
  public static final int ERR_NULL_RSA_P = 0xE70B;
  public static final int ERR_BAD_RSA_P_LEN = 0xE70C;
  public static final int ERR_BAD_RSA_P = 0xE70D;
  public static final int ERR_NULL_RSA_Q = 0xE70E;
  public static final int ERR_BAD_RSA_Q_LEN = 0xE70F;
  /**
   * This run skips 0xE710: ERR_BAD_RSA_Q_LEN is 0xE70F and ERR_BAD_RSA_Q is 0xE711, so the triple
   * pattern does not map to consecutive values here. Looking up 0xE710 in the map returns null.
   */
  public static final int ERR_BAD_RSA_Q = 0xE711;
  public static final int ERR_NULL_RSA_QINV = 0xE712;
  public static final int ERR_BAD_RSA_QINV_LEN = 0xE713;
  public static final int ERR_BAD_RSA_QINV = 0xE714;
  public static final int ERR_NULL_RSA_DP = 0xE715;
  public static final int ERR_BAD_RSA_DP_LEN = 0xE716;
  public static final int ERR_BAD_RSA_DP = 0xE717;
  public static final int ERR_NULL_RSA_DQ = 0xE718;
  public static final int ERR_BAD_RSA_DQ_LEN = 0xE719;
  public static final int ERR_BAD_RSA_DQ = 0xE71A;
  /**
   * 0xE71B is the last value in the 0xE7 run.
   */
  public static final int ERR_RSA_CRT_NOT_AVAILABLE = 0xE71B;
  /**
   * The 0xE8 run, 0xE801 to 0xE80E, covers mode, key and IV codes for the symmetric-cipher names.
   */
  public static final int ERR_BAD_MODE = 0xE801;
  public static final int ERR_BAD_ALGORITHM = 0xE802;
  public static final int ERR_BAD_KEY_PARITY = 0xE803;
  public static final int ERR_BAD_KEY_OPTION = 0xE804;
  public static final int ERR_BAD_NUM_KEYS = 0xE805;
  public static final int ERR_BAD_ROUNDS = 0xE806;
  public static final int ERR_NULL_IV = 0xE807;
  public static final int ERR_BAD_IV_LEN = 0xE808;
  public static final int ERR_WEAK_KEY = 0xE809;
  public static final int ERR_BAD_BLOCK_LEN = 0xE80A;
  public static final int ERR_BAD_KEY_UNWRAP = 0xE80B;
  public static final int ERR_NO_MODE = 0xE80C;
  /**
   * ERR_INVALID_MAC (0xE80D) and ERR_MAC_INVALID (0xE80E) are distinct values with separate map
   * entries. Matching on one does not catch the other.
   */
  public static final int ERR_INVALID_MAC = 0xE80D;
  public static final int ERR_MAC_INVALID = 0xE80E;
  /**
   * The 0xE9 run has only two codes, 0xE901 and 0xE902.
   */
  public static final int ERR_BAD_DIGEST_LEN = 0xE901;
  public static final int ERR_BAD_MESSAGE_LEN = 0xE902;
  /**
   * The 0xEA run is contiguous from 0xEA01 to 0xEA0E, which is 14 codes.
   */
  public static final int ERR_RNG_BAD_DRBG_CONTEXT = 0xEA01;
  public static final int ERR_RNG_INVALID_HANDLE = 0xEA02;
  public static final int ERR_RNG_BAD_HANDLE = 0xEA03;
  public static final int ERR_RNG_NO_MORE_HANDLE = 0xEA04;
  public static final int ERR_RNG_SECURITY_STRENGTH_TOO_SMALL = 0xEA05;
  public static final int ERR_RNG_SECURITY_STRENGTH_NOT_SUPPORTED = 0xEA06;
  public static final int ERR_RNG_PREDICTIVE_RESISTANCE_NOT_SUPPORTED = 0xEA07;
  public static final int ERR_RNG_PERSONALIZATION_STRING_TOO_BIG = 0xEA08;
  public static final int ERR_RNG_ADDITIONAL_INPUT_TOO_BIG = 0xEA09;
  public static final int ERR_RNG_REQUESTED_BYTES_TOO_BIG = 0xEA0A;
  public static final int ERR_RNG_REQUESTED_SECURITY_TOO_BIG = 0xEA0B;
  public static final int ERR_RNG_REQUESTED_HASH_DERIVE_TOO_BIG = 0xEA0C;
  public static final int ERR_RNG_RESEED_IS_REQUIRED = 0xEA0D;
  public static final int ERR_RNG_NULL_TIME_CALLBACK = 0xEA0E;
  /**
   * The 0xEF run, 0xEF01 to 0xEF03, is the highest block below ERR_SB_BASE2.
   */
  public static final int ERR_NULL_GLOBAL_CTX = 0xEF01;
  public static final int ERR_NULL_GLOBAL_CTX_PTR = 0xEF02;
  public static final int ERR_BAD_GLOBAL_CTX = 0xEF03;
  /**
   * These two values share the 0xFC byte with FAIL_NO_SOLUTION (0xFC01). A switch on the high byte
   * groups ERR_ and FAIL_ names together here.
   */
  public static final int ERR_MODULUS_TOO_BIG = 0xFC02;
  public static final int ERR_MODULUS_TOO_SMALL = 0xFC03;
  /**
   * 0xFF00 shares its high byte with NOT_IMPLEMENTED (0xFFFE) and FAILURE (0xFFFF).
   */
  public static final int ERR_POINT_AT_INFINITY = 0xFF00;
  /**
   * The 0x30xx run starts one above ERR_SBI_BASE1. 0x3003 is skipped, so ERR_NULL_SESSION is
   * 0x3004 rather than 0x3003, and 0x300C to 0x300E are also unassigned before ERR_BAD_PARAMETER
   * at 0x300F.
   */
  public static final int ERR_NULL_PROVIDER = 0x3001;
  public static final int ERR_NULL_PROVIDER_PTR = 0x3002;
  public static final int ERR_NULL_SESSION = 0x3004;
  public static final int ERR_NULL_SESSION_PTR = 0x3005;
  public static final int ERR_BAD_SESSION = 0x3006;
  /**
   * The generic not-supported code, 0x3007, is separate from the algorithm-specific ones from
   * 0x3015 upward. A caller checking for any unsupported feature must test each value.
   */
  public static final int ERR_NOT_SUPPORTED = 0x3007;
  public static final int ERR_BAD_CIPHER_TYPE = 0x3008;
  public static final int ERR_BAD_MODE_TYPE = 0x3009;
  public static final int ERR_BAD_MAC_TYPE = 0x300A;
  public static final int ERR_BAD_ECDH_TYPE = 0x300B;
  public static final int ERR_BAD_PARAMETER = 0x300F;
  public static final int ERR_NULL_OID = 0x3010;
  public static final int ERR_BAD_INPUT_FORMAT = 0x3011;
  public static final int ERR_NULL_HANDLE = 0x3012;
  public static final int ERR_BAD_HANDLE = 0x3013;
  public static final int ERR_BAD_ALLOC_POLICY = 0x3014;
  public static final int ERR_ECC_NOT_SUPPORTED = 0x3015;
  /**
   * The per-curve codes run from 0x3016 to 0x3028, one value for each curve name. The catch-all
   * ERR_ECC_BAD_CURVE is placed apart at 0x302F.
   */
  public static final int ERR_ECC_CURVE_SECT163K1_NOT_SUPPORTED = 0x3016;
  public static final int ERR_ECC_CURVE_SECT163R2_NOT_SUPPORTED = 0x3017;
  public static final int ERR_ECC_CURVE_SECT233K1_NOT_SUPPORTED = 0x3018;
  public static final int ERR_ECC_CURVE_SECT233R1_NOT_SUPPORTED = 0x3019;
  public static final int ERR_ECC_CURVE_SECT239K1_NOT_SUPPORTED = 0x301A;
  public static final int ERR_ECC_CURVE_SECT283K1_NOT_SUPPORTED = 0x301B;
  public static final int ERR_ECC_CURVE_SECT283R1_NOT_SUPPORTED = 0x301C;
  public static final int ERR_ECC_CURVE_SECT409K1_NOT_SUPPORTED = 0x301D;
  public static final int ERR_ECC_CURVE_SECT409R1_NOT_SUPPORTED = 0x301E;
  public static final int ERR_ECC_CURVE_SECT571K1_NOT_SUPPORTED = 0x301F;
  public static final int ERR_ECC_CURVE_SECT571R1_NOT_SUPPORTED = 0x3020;
  public static final int ERR_ECC_CURVE_SECP160R1_NOT_SUPPORTED = 0x3021;
  public static final int ERR_ECC_CURVE_SECP192R1_NOT_SUPPORTED = 0x3022;
  public static final int ERR_ECC_CURVE_SECP224R1_NOT_SUPPORTED = 0x3023;
  public static final int ERR_ECC_CURVE_SECP256R1_NOT_SUPPORTED = 0x3024;
  public static final int ERR_ECC_CURVE_SECP384R1_NOT_SUPPORTED = 0x3025;
  public static final int ERR_ECC_CURVE_SECP521R1_NOT_SUPPORTED = 0x3026;
  public static final int ERR_ECC_CURVE_WTLS5_NOT_SUPPORTED = 0x3027;
  public static final int ERR_ECC_CURVE_WAPI1_NOT_SUPPORTED = 0x3028;
  public static final int ERR_ECC_BAD_CURVE = 0x302F;
  /**
   * The algorithm-family codes 0x3030 to 0x3037 follow the curve block. 0x3038 to 0x303F are
   * unassigned.
   */
  public static final int ERR_RSA_NOT_SUPPORTED = 0x3030;
  public static final int ERR_IDLC_NOT_SUPPORTED = 0x3031;
  public static final int ERR_AES_NOT_SUPPORTED = 0x3032;
  public static final int ERR_DES_NOT_SUPPORTED = 0x3033;
  public static final int ERR_ARC2_NOT_SUPPORTED = 0x3034;
  public static final int ERR_ARC4_NOT_SUPPORTED = 0x3035;
  public static final int ERR_RC5_NOT_SUPPORTED = 0x3036;
  public static final int ERR_AUTHENC_NOT_SUPPORTED = 0x3037;
  /**
   * Digest codes run from 0x3040 to 0x3048, and the HMAC codes begin at 0x3050. The low nibble
   * lines up, so MD2 is 0x3040 and HMAC_MD2 is 0x3050, and likewise SHA512 is 0x3047 and
   * HMAC_SHA512 is 0x3057.
   */
  public static final int ERR_MD2_NOT_SUPPORTED = 0x3040;
  public static final int ERR_MD4_NOT_SUPPORTED = 0x3041;
  public static final int ERR_MD5_NOT_SUPPORTED = 0x3042;
  public static final int ERR_SHA1_NOT_SUPPORTED = 0x3043;
  public static final int ERR_SHA224_NOT_SUPPORTED = 0x3044;
  public static final int ERR_SHA256_NOT_SUPPORTED = 0x3045;
  public static final int ERR_SHA384_NOT_SUPPORTED = 0x3046;
  public static final int ERR_SHA512_NOT_SUPPORTED = 0x3047;
  public static final int ERR_AES_MMO_NOT_SUPPORTED = 0x3048;
  public static final int ERR_HMAC_MD2_NOT_SUPPORTED = 0x3050;
  public static final int ERR_HMAC_MD4_NOT_SUPPORTED = 0x3051;
  public static final int ERR_HMAC_MD5_NOT_SUPPORTED = 0x3052;
  public static final int ERR_HMAC_SHA1_NOT_SUPPORTED = 0x3053;
  public static final int ERR_HMAC_SHA224_NOT_SUPPORTED = 0x3054;
  public static final int ERR_HMAC_SHA256_NOT_SUPPORTED = 0x3055;
  public static final int ERR_HMAC_SHA384_NOT_SUPPORTED = 0x3056;
  public static final int ERR_HMAC_SHA512_NOT_SUPPORTED = 0x3057;
  public static final int ERR_MAC_XCBC_AES_NOT_SUPPORTED = 0x3058;
  public static final int ERR_MAC_CMAC_AES_NOT_SUPPORTED = 0x3059;
  /**
   * 0x3060 to 0x306F holds the RNG code, the KDF codes and the catch-all ERR_KDF_BAD_ALGORITHM,
   * which ends that range at 0x306F.
   */
  public static final int ERR_RNG_NOT_SUPPORTED = 0x3060;
  public static final int ERR_KDF_ANSI_SHA1_NOT_SUPPORTED = 0x3061;
  public static final int ERR_KDF_IEEE_KDF1_SHA1_NOT_SUPPORTED = 0x3062;
  public static final int ERR_KDF_ANSI_SHA224_NOT_SUPPORTED = 0x3063;
  public static final int ERR_KDF_ANSI_SHA256_NOT_SUPPORTED = 0x3064;
  public static final int ERR_KDF_ANSI_SHA384_NOT_SUPPORTED = 0x3065;
  public static final int ERR_KDF_ANSI_SHA512_NOT_SUPPORTED = 0x3066;
  public static final int ERR_KDF_PKCS5_V1_MD2_NOT_SUPPORTED = 0x3067;
  public static final int ERR_KDF_PKCS5_V1_MD5_NOT_SUPPORTED = 0x3068;
  public static final int ERR_KDF_PKCS5_V1_SHA1_NOT_SUPPORTED = 0x3069;
  public static final int ERR_KDF_PKCS5_V2_SHA1_NOT_SUPPORTED = 0x306A;
  public static final int ERR_KDF_PKCS5_V2_SHA256_NOT_SUPPORTED = 0x306B;
  public static final int ERR_KDF_PKCS12_V1_SHA1_NOT_SUPPORTED = 0x306C;
  public static final int ERR_KDF_PKCS12_V1_SHA256_NOT_SUPPORTED = 0x306D;
  public static final int ERR_SEED_NOT_SUPPORTED = 0x306E;
  public static final int ERR_KDF_BAD_ALGORITHM = 0x306F;
  /**
   * 0x3070 and 0x3071 are the only codes in the 0x307x range.
   */
  public static final int ERR_UNWRAP_FAILED = 0x3070;
  public static final int ERR_MULTI_DIGEST_EXCEEDED = 0x3071;
  /**
   * The group codes follow the curve pattern: specific groups from 0x3080 to 0x3089, and the
   * catch-all ERR_IDLC_BAD_GROUP placed apart at 0x308F.
   */
  public static final int ERR_IDLC_GROUP_IPSEC_1_NOT_SUPPORTED = 0x3080;
  public static final int ERR_IDLC_GROUP_IPSEC_2_NOT_SUPPORTED = 0x3081;
  public static final int ERR_IDLC_GROUP_IPSEC_5_NOT_SUPPORTED = 0x3082;
  public static final int ERR_IDLC_GROUP_WTLS_1_NOT_SUPPORTED = 0x3083;
  public static final int ERR_IDLC_GROUP_WTLS_2_NOT_SUPPORTED = 0x3084;
  public static final int ERR_IDLC_GROUP_IPSEC_14_NOT_SUPPORTED = 0x3085;
  public static final int ERR_IDLC_GROUP_IPSEC_15_NOT_SUPPORTED = 0x3086;
  public static final int ERR_IDLC_GROUP_IPSEC_16_NOT_SUPPORTED = 0x3087;
  public static final int ERR_IDLC_GROUP_IPSEC_17_NOT_SUPPORTED = 0x3088;
  public static final int ERR_IDLC_GROUP_IPSEC_18_NOT_SUPPORTED = 0x3089;
  public static final int ERR_IDLC_BAD_GROUP = 0x308F;
  /**
   * A second KDF run, 0x3090 to 0x3096, continues after the group block, and ERR_KS_NOT_SUPPORTED
   * closes it at 0x3097. The KDF codes are therefore split across two ranges.
   */
  public static final int ERR_KDF_NIST_ALT1_NOT_SUPPORTED = 0x3090;
  public static final int ERR_KDF_PKCS5_V2_SHA224_NOT_SUPPORTED = 0x3091;
  public static final int ERR_KDF_PKCS5_V2_SHA384_NOT_SUPPORTED = 0x3092;
  public static final int ERR_KDF_PKCS5_V2_SHA512_NOT_SUPPORTED = 0x3093;
  public static final int ERR_KDF_PKCS12_V1_SHA224_NOT_SUPPORTED = 0x3094;
  public static final int ERR_KDF_PKCS12_V1_SHA384_NOT_SUPPORTED = 0x3095;
  public static final int ERR_KDF_PKCS12_V1_SHA512_NOT_SUPPORTED = 0x3096;
  public static final int ERR_KS_NOT_SUPPORTED = 0x3097;
  /**
   * The sub-bases are spaced 0x100 apart inside the 0x3xxx block, with 0x3500 and 0x3900 not used.
   * No individual codes above these sub-bases are declared in this class.
   */
  public static final int ERR_CS_BASE = 0x3100;
  public static final int ERR_BS_BASE = 0x3200;
  public static final int ERR_PKCS11_VENDOR_BASE = 0x3300;
  public static final int ERR_CAC_BASE = 0x3400;
  public static final int ERR_OS_BASE = 0x3600;
  public static final int ERR_CGX_BASE = 0x3700;
  public static final int ERR_PKCS11_BASE = 0x3800;
  public static final int ERR_I300_BASE = 0x3A00;
  public static final int ERR_WTP_BASE = 0x3B00;
  public static final int ERR_PQ_BASE = 0x3C00;
  public static final int ERR_ES_BASE = 0x3D00;
  /**
   * The only JNI_ constant. The neighbouring JNI values 0x7002 to 0x7006 exist only as entries
   * registered in the static initializer.
   */
  public static final int JNI_LOOKUP_FAILED = 0x7001;
  /**
   * The FAIL_ codes in the 0xF0 run go from 0xF001 to 0xF00E contiguously, which is 14 values.
   */
  public static final int FAIL_ALLOC = 0xF001;
  public static final int FAIL_KEYGEN = 0xF002;
  public static final int FAIL_LOCK = 0xF003;
  public static final int FAIL_UNLOCK = 0xF004;
  public static final int FAIL_NULL_PTR = 0xF005;
  public static final int FAIL_INVALID_PRIVATE_KEY = 0xF006;
  public static final int FAIL_CANNOT_LOAD_LIBRARY = 0xF007;
  public static final int FAIL_LIBRARY_DISABLED = 0xF008;
  public static final int FAIL_INTEGRITY = 0xF009;
  public static final int FAIL_KAT = 0xF00A;
  public static final int FAIL_OPEN_FILE = 0xF00B;
  public static final int FAIL_READ_FILE = 0xF00C;
  public static final int FAIL_LIBRARY_ALREADY_INIT = 0xF00D;
  public static final int FAIL_LIBRARY_NOT_INIT = 0xF00E;
  /**
   * The 0xF5 run has three codes, 0xF501 to 0xF503.
   */
  public static final int FAIL_ECIES_HMAC = 0xF501;
  public static final int FAIL_INVALID_SHARED_SECRET = 0xF502;
  public static final int FAIL_INVALID_SIGNATURE = 0xF503;
  /**
   * The 0xF7 run has two codes, 0xF701 and 0xF702.
   */
  public static final int FAIL_BAD_PADDING = 0xF701;
  public static final int FAIL_PKCS1_DECRYPT = 0xF702;
  /**
   * From here the single FAIL_ codes each occupy their own high byte: 0xFA01, 0xFB01/0xFB02,
   * 0xFC01 and 0xFE01.
   */
  public static final int FAIL_RANDOM_GEN = 0xFA01;
  public static final int FAIL_DIVIDE_BY_ZERO = 0xFB01;
  public static final int FAIL_NO_INVERSE = 0xFB02;
  public static final int FAIL_NO_SOLUTION = 0xFC01;
  public static final int FAIL_PRIME_GEN = 0xFE01;


  /**
   * Not final, because the static initializer assigns it twice: first the mutable HashMap that add
   * fills, then the unmodifiable wrapper that replaces it.
   */
  private static Map<Integer, String> errorNames;
  static {
      // This must run before the first add, because add writes through this field. Moving any add
      // above this line would make it dereference a null field during class initialization.
      errorNames = new HashMap<Integer, String>();
      // Key 0 is registered here with this name but is overwritten further down by SB_SUCCESS,
      // because both constants equal 0.
      add("SB_ERR_CIC_BASE", CIC_BASE);
      // Passes the literal 0x1000 rather than ERR_SSL_BASE. The key is the same today, but if the
      // constant's value were changed, this entry would stay at 0x1000.
      add("SB_ERR_SSL_BASE", 0x1000);
      add("SB_ERR_WTLS_BASE", ERR_WTLS_BASE);
      add("SB_ERR_SBI_BASE1", ERR_SBI_BASE1);
      add("SB_ERR_SBI_BASE2", ERR_SBI_BASE2);
      add("SB_ERR_TPC_BASE", ERR_TPC_BASE);
      add("SB_ERR_SMALL_BASE", ERR_SMALL_BASE);
      add("SB_ERR_CODE_SIGN", ERR_CODE_SIGN);
      // Also a literal, 0x6F00, the current value of ERR_ETS_TB_BASE. It stays tied to 0x6F00
      // independently of that constant.
      add("SB_ERR_ETS_TB_BASE", 0x6F00);
      add("SB_ERR_STORE_BASE", ERR_STORE_BASE);
      add("SB_ERR_SB_BASE1", ERR_SB_BASE1);
      add("SB_ERR_SB_BASE2", ERR_SB_BASE2);
      // Reuses key 0, so HashMap.put replaces "SB_ERR_CIC_BASE". After initialization, get(0)
      // returns "SB_SUCCESS".
      add("SB_SUCCESS", SUCCESS);
      add("SB_NOT_IMPLEMENTED", NOT_IMPLEMENTED);
      add("SB_FAILURE", FAILURE);
      add("SB_ERR_NULL_PARAMS", ERR_NULL_PARAMS);
      add("SB_ERR_NULL_PARAMS_PTR", ERR_NULL_PARAMS_PTR);
      add("SB_ERR_BAD_PARAMS", ERR_BAD_PARAMS);
      add("SB_ERR_NULL_CONTEXT", ERR_NULL_CONTEXT);
      add("SB_ERR_NULL_CONTEXT_PTR", ERR_NULL_CONTEXT_PTR);
      add("SB_ERR_BAD_CONTEXT", ERR_BAD_CONTEXT);
      add("SB_ERR_NULL_RNG", ERR_NULL_RNG);
      add("SB_ERR_NO_RNG", ERR_NO_RNG);
      add("SB_ERR_BAD_RNG_TYPE", ERR_BAD_RNG_TYPE);
      add("SB_ERR_BAD_RNG_CONTEXT", ERR_BAD_RNG_CONTEXT);
      add("SB_ERR_BAD_YIELD_CONTEXT", ERR_BAD_YIELD_CONTEXT);
      add("SB_ERR_NULL_KEY", ERR_NULL_KEY);
      add("SB_ERR_NULL_KEY_PTR", ERR_NULL_KEY_PTR);
      add("SB_ERR_BAD_KEY", ERR_BAD_KEY);
      add("SB_ERR_NULL_KEY_LEN", ERR_NULL_KEY_LEN);
      add("SB_ERR_BAD_KEY_LEN", ERR_BAD_KEY_LEN);
      add("SB_ERR_NULL_PRIVATE_KEY", ERR_NULL_PRIVATE_KEY);
      add("SB_ERR_BAD_PRIVATE_KEY", ERR_BAD_PRIVATE_KEY);
      add("SB_ERR_NULL_PRI_KEY_BUF", ERR_NULL_PRI_KEY_BUF);
      add("SB_ERR_BAD_PRI_KEY_BUF_LEN", ERR_BAD_PRI_KEY_BUF_LEN);
      add("SB_ERR_NULL_PUBLIC_KEY", ERR_NULL_PUBLIC_KEY);
      add("SB_ERR_BAD_PUBLIC_KEY", ERR_BAD_PUBLIC_KEY);
      add("SB_ERR_NULL_PUB_KEY_BUF", ERR_NULL_PUB_KEY_BUF);
      add("SB_ERR_BAD_PUB_KEY_BUF_LEN", ERR_BAD_PUB_KEY_BUF_LEN);
      add("SB_ERR_NULL_INPUT", ERR_NULL_INPUT);
      add("SB_ERR_NULL_INPUT_LEN", ERR_NULL_INPUT_LEN);
      add("SB_ERR_BAD_INPUT_LEN", ERR_BAD_INPUT_LEN);
      add("SB_ERR_NULL_INPUT_BUF", ERR_NULL_INPUT_BUF);
      add("SB_ERR_BAD_INPUT_BUF_LEN", ERR_BAD_INPUT_BUF_LEN);
      add("SB_ERR_BAD_INPUT", ERR_BAD_INPUT);
      add("SB_ERR_NULL_OUTPUT", ERR_NULL_OUTPUT);
      add("SB_ERR_NULL_OUTPUT_BUF", ERR_NULL_OUTPUT_BUF);
      add("SB_ERR_NULL_OUTPUT_BUF_LEN_PTR", ERR_NULL_OUTPUT_BUF_LEN_PTR);
      add("SB_ERR_NULL_OUTPUT_BUF_LEN", ERR_NULL_OUTPUT_BUF_LEN);
      add("SB_ERR_BAD_OUTPUT_BUF_LEN", ERR_BAD_OUTPUT_BUF_LEN);
      add("SB_ERR_NULL_ADDINFO", ERR_NULL_ADDINFO);
      add("SB_ERR_BAD_ALG", ERR_BAD_ALG);
      add("SB_ERR_BAD_FLAG", ERR_BAD_FLAG);
      add("SB_ERR_NULL_BUFFER", ERR_NULL_BUFFER);
      add("SB_ERR_NULL_LENGTH", ERR_NULL_LENGTH);
      add("SB_ERR_BAD_LENGTH", ERR_BAD_LENGTH);
      add("SB_ERR_OVERFLOW", ERR_OVERFLOW);
      add("SB_ERR_NULL_HASH_INFO", ERR_NULL_HASH_INFO);
      add("SB_ERR_PRI_KEY_NOT_EXPORTABLE", ERR_PRI_KEY_NOT_EXPORTABLE);
      add("SB_ERR_PUB_KEY_NOT_EXPORTABLE", ERR_PUB_KEY_NOT_EXPORTABLE);
      add("SB_ERR_SYM_KEY_NOT_EXPORTABLE", ERR_SYM_KEY_NOT_EXPORTABLE);
      add("SB_ERR_NULL_EPHEM_PRI_KEY", ERR_NULL_EPHEM_PRI_KEY);
      add("SB_ERR_BAD_EPHEM_PRI_KEY", ERR_BAD_EPHEM_PRI_KEY);
      add("SB_ERR_NULL_EPHEM_PUB_KEY", ERR_NULL_EPHEM_PUB_KEY);
      add("SB_ERR_BAD_EPHEM_PUB_KEY", ERR_BAD_EPHEM_PUB_KEY);
      add("SB_ERR_NULL_REM_EPHEM_PUB_KEY", ERR_NULL_REM_EPHEM_PUB_KEY);
      add("SB_ERR_BAD_REM_EPHEM_PUB_KEY", ERR_BAD_REM_EPHEM_PUB_KEY);
      add("SB_ERR_NULL_REM_PUB_KEY", ERR_NULL_REM_PUB_KEY);
      add("SB_ERR_BAD_REM_PUB_KEY", ERR_BAD_REM_PUB_KEY);
      add("SB_ERR_NULL_SIGNATURE", ERR_NULL_SIGNATURE);
      add("SB_ERR_NULL_SIGNATURE_LEN", ERR_NULL_SIGNATURE_LEN);
      add("SB_ERR_BAD_SIGNATURE_LEN", ERR_BAD_SIGNATURE_LEN);
      add("SB_ERR_NULL_S_VALUE", ERR_NULL_S_VALUE);
      add("SB_ERR_NULL_S_VALUE_LEN", ERR_NULL_S_VALUE_LEN);
      add("SB_ERR_BAD_S_VALUE_LEN", ERR_BAD_S_VALUE_LEN);
      add("SB_ERR_NULL_R_VALUE", ERR_NULL_R_VALUE);
      add("SB_ERR_NULL_R_VALUE_LEN", ERR_NULL_R_VALUE_LEN);
      add("SB_ERR_BAD_R_VALUE_LEN", ERR_BAD_R_VALUE_LEN);
      add("SB_ERR_BAD_HASH_TYPE", ERR_BAD_HASH_TYPE);
      add("SB_ERR_NULL_ORDER_INT", ERR_NULL_ORDER_INT);
      add("SB_ERR_NULL_ORDER_INT_PTR", ERR_NULL_ORDER_INT_PTR);
      add("SB_ERR_BAD_ORDER_INT", ERR_BAD_ORDER_INT);
      add("SB_ERR_NULL_ECPOINT", ERR_NULL_ECPOINT);
      add("SB_ERR_NULL_ECPOINT_PTR", ERR_NULL_ECPOINT_PTR);
      add("SB_ERR_BAD_ECPOINT", ERR_BAD_ECPOINT);
      add("SB_ERR_NULL_IDLC_P", ERR_NULL_IDLC_P);
      add("SB_ERR_BAD_IDLC_P_LEN", ERR_BAD_IDLC_P_LEN);
      add("SB_ERR_BAD_IDLC_P", ERR_BAD_IDLC_P);
      add("SB_ERR_NULL_IDLC_Q", ERR_NULL_IDLC_Q);
      add("SB_ERR_BAD_IDLC_Q_LEN", ERR_BAD_IDLC_Q_LEN);
      add("SB_ERR_BAD_IDLC_Q", ERR_BAD_IDLC_Q);
      add("SB_ERR_NULL_IDLC_G", ERR_NULL_IDLC_G);
      add("SB_ERR_BAD_IDLC_G_LEN", ERR_BAD_IDLC_G_LEN);
      add("SB_ERR_BAD_IDLC_G", ERR_BAD_IDLC_G);
      add("SB_ERR_BAD_PUB_EXP_LEN", ERR_BAD_PUB_EXP_LEN);
      add("SB_ERR_NULL_RSA_N", ERR_NULL_RSA_N);
      add("SB_ERR_BAD_RSA_N_LEN", ERR_BAD_RSA_N_LEN);
      add("SB_ERR_BAD_RSA_N", ERR_BAD_RSA_N);
      add("SB_ERR_NULL_RSA_E", ERR_NULL_RSA_E);
      add("SB_ERR_BAD_RSA_E_LEN", ERR_BAD_RSA_E_LEN);
      add("SB_ERR_BAD_RSA_E", ERR_BAD_RSA_E);
      add("SB_ERR_NULL_RSA_D", ERR_NULL_RSA_D);
      add("SB_ERR_BAD_RSA_D_LEN", ERR_BAD_RSA_D_LEN);
      add("SB_ERR_BAD_RSA_D", ERR_BAD_RSA_D);
      add("SB_ERR_NULL_RSA_P", ERR_NULL_RSA_P);
      add("SB_ERR_BAD_RSA_P_LEN", ERR_BAD_RSA_P_LEN);
      add("SB_ERR_BAD_RSA_P", ERR_BAD_RSA_P);
      add("SB_ERR_NULL_RSA_Q", ERR_NULL_RSA_Q);
      add("SB_ERR_BAD_RSA_Q_LEN", ERR_BAD_RSA_Q_LEN);
      add("SB_ERR_BAD_RSA_Q", ERR_BAD_RSA_Q);
      add("SB_ERR_NULL_RSA_QINV", ERR_NULL_RSA_QINV);
      add("SB_ERR_BAD_RSA_QINV_LEN", ERR_BAD_RSA_QINV_LEN);
      add("SB_ERR_BAD_RSA_QINV", ERR_BAD_RSA_QINV);
      add("SB_ERR_NULL_RSA_DP", ERR_NULL_RSA_DP);
      add("SB_ERR_BAD_RSA_DP_LEN", ERR_BAD_RSA_DP_LEN);
      add("SB_ERR_BAD_RSA_DP", ERR_BAD_RSA_DP);
      add("SB_ERR_NULL_RSA_DQ", ERR_NULL_RSA_DQ);
      add("SB_ERR_BAD_RSA_DQ_LEN", ERR_BAD_RSA_DQ_LEN);
      add("SB_ERR_BAD_RSA_DQ", ERR_BAD_RSA_DQ);
      add("SB_ERR_RSA_CRT_NOT_AVAILABLE", ERR_RSA_CRT_NOT_AVAILABLE);
      add("SB_ERR_BAD_MODE", ERR_BAD_MODE);
      add("SB_ERR_BAD_ALGORITHM", ERR_BAD_ALGORITHM);
      add("SB_ERR_BAD_KEY_PARITY", ERR_BAD_KEY_PARITY);
      add("SB_ERR_BAD_KEY_OPTION", ERR_BAD_KEY_OPTION);
      add("SB_ERR_BAD_NUM_KEYS", ERR_BAD_NUM_KEYS);
      add("SB_ERR_BAD_ROUNDS", ERR_BAD_ROUNDS);
      add("SB_ERR_NULL_IV", ERR_NULL_IV);
      add("SB_ERR_BAD_IV_LEN", ERR_BAD_IV_LEN);
      add("SB_ERR_WEAK_KEY", ERR_WEAK_KEY);
      add("SB_ERR_BAD_BLOCK_LEN", ERR_BAD_BLOCK_LEN);
      add("SB_ERR_BAD_KEY_UNWRAP", ERR_BAD_KEY_UNWRAP);
      add("SB_ERR_NO_MODE", ERR_NO_MODE);
      add("SB_ERR_INVALID_MAC", ERR_INVALID_MAC);
      add("SB_ERR_MAC_INVALID", ERR_MAC_INVALID);
      add("SB_ERR_BAD_DIGEST_LEN", ERR_BAD_DIGEST_LEN);
      add("SB_ERR_BAD_MESSAGE_LEN", ERR_BAD_MESSAGE_LEN);
      add("SB_ERR_RNG_BAD_DRBG_CONTEXT", ERR_RNG_BAD_DRBG_CONTEXT);
      add("SB_ERR_RNG_INVALID_HANDLE", ERR_RNG_INVALID_HANDLE);
      add("SB_ERR_RNG_BAD_HANDLE", ERR_RNG_BAD_HANDLE);
      add("SB_ERR_RNG_NO_MORE_HANDLE", ERR_RNG_NO_MORE_HANDLE);
      add("SB_ERR_RNG_SECURITY_STRENGTH_TOO_SMALL", ERR_RNG_SECURITY_STRENGTH_TOO_SMALL);
      add("SB_ERR_RNG_SECURITY_STRENGTH_NOT_SUPPORTED", ERR_RNG_SECURITY_STRENGTH_NOT_SUPPORTED);
      add("SB_ERR_RNG_PREDICTIVE_RESISTANCE_NOT_SUPPORTED", ERR_RNG_PREDICTIVE_RESISTANCE_NOT_SUPPORTED);
      add("SB_ERR_RNG_PERSONALIZATION_STRING_TOO_BIG", ERR_RNG_PERSONALIZATION_STRING_TOO_BIG);
      add("SB_ERR_RNG_ADDITIONAL_INPUT_TOO_BIG", ERR_RNG_ADDITIONAL_INPUT_TOO_BIG);
      add("SB_ERR_RNG_REQUESTED_BYTES_TOO_BIG", ERR_RNG_REQUESTED_BYTES_TOO_BIG);
      add("SB_ERR_RNG_REQUESTED_SECURITY_TOO_BIG", ERR_RNG_REQUESTED_SECURITY_TOO_BIG);
      add("SB_ERR_RNG_REQUESTED_HASH_DERIVE_TOO_BIG", ERR_RNG_REQUESTED_HASH_DERIVE_TOO_BIG);
      add("SB_ERR_RNG_RESEED_IS_REQUIRED", ERR_RNG_RESEED_IS_REQUIRED);
      add("SB_ERR_RNG_NULL_TIME_CALLBACK", ERR_RNG_NULL_TIME_CALLBACK);
      add("SB_ERR_NULL_GLOBAL_CTX", ERR_NULL_GLOBAL_CTX);
      add("SB_ERR_NULL_GLOBAL_CTX_PTR", ERR_NULL_GLOBAL_CTX_PTR);
      add("SB_ERR_BAD_GLOBAL_CTX", ERR_BAD_GLOBAL_CTX);
      // Registration order differs from declaration order. For example, the FAIL_ entries come
      // before ERR_MODULUS_TOO_BIG. Order only matters when two calls share a value, where the
      // later name wins.
      add("SB_FAIL_ALLOC", FAIL_ALLOC);
      add("SB_FAIL_KEYGEN", FAIL_KEYGEN);
      add("SB_FAIL_LOCK", FAIL_LOCK);
      add("SB_FAIL_UNLOCK", FAIL_UNLOCK);
      add("SB_FAIL_NULL_PTR", FAIL_NULL_PTR);
      add("SB_FAIL_INVALID_PRIVATE_KEY", FAIL_INVALID_PRIVATE_KEY);
      add("SB_FAIL_CANNOT_LOAD_LIBRARY", FAIL_CANNOT_LOAD_LIBRARY);
      add("SB_FAIL_LIBRARY_DISABLED", FAIL_LIBRARY_DISABLED);
      add("SB_FAIL_INTEGRITY", FAIL_INTEGRITY);
      add("SB_FAIL_KAT", FAIL_KAT);
      add("SB_FAIL_OPEN_FILE", FAIL_OPEN_FILE);
      add("SB_FAIL_READ_FILE", FAIL_READ_FILE);
      add("SB_FAIL_LIBRARY_ALREADY_INIT", FAIL_LIBRARY_ALREADY_INIT);
      add("SB_FAIL_LIBRARY_NOT_INIT", FAIL_LIBRARY_NOT_INIT);
      add("SB_FAIL_ECIES_HMAC", FAIL_ECIES_HMAC);
      add("SB_FAIL_INVALID_SHARED_SECRET", FAIL_INVALID_SHARED_SECRET);
      add("SB_FAIL_INVALID_SIGNATURE", FAIL_INVALID_SIGNATURE);
      add("SB_FAIL_BAD_PADDING", FAIL_BAD_PADDING);
      add("SB_FAIL_PKCS1_DECRYPT", FAIL_PKCS1_DECRYPT);
      add("SB_FAIL_RANDOM_GEN", FAIL_RANDOM_GEN);
      add("SB_FAIL_DIVIDE_BY_ZERO", FAIL_DIVIDE_BY_ZERO);
      add("SB_FAIL_NO_INVERSE", FAIL_NO_INVERSE);
      add("SB_FAIL_NO_SOLUTION", FAIL_NO_SOLUTION);
      // Registered between FAIL_NO_SOLUTION and FAIL_PRIME_GEN. Their values differ, so this
      // placement does not change any lookup.
      add("SB_ERR_MODULUS_TOO_BIG", ERR_MODULUS_TOO_BIG);
      add("SB_ERR_MODULUS_TOO_SMALL", ERR_MODULUS_TOO_SMALL);
      add("SB_FAIL_PRIME_GEN", FAIL_PRIME_GEN);
      add("SB_ERR_POINT_AT_INFINITY", ERR_POINT_AT_INFINITY);
      add("SB_ERR_NULL_PROVIDER", ERR_NULL_PROVIDER);
      add("SB_ERR_NULL_PROVIDER_PTR", ERR_NULL_PROVIDER_PTR);
      add("SB_ERR_NULL_SESSION", ERR_NULL_SESSION);
      add("SB_ERR_NULL_SESSION_PTR", ERR_NULL_SESSION_PTR);
      add("SB_ERR_BAD_SESSION", ERR_BAD_SESSION);
      add("SB_ERR_NOT_SUPPORTED", ERR_NOT_SUPPORTED);
      add("SB_ERR_BAD_CIPHER_TYPE", ERR_BAD_CIPHER_TYPE);
      add("SB_ERR_BAD_MODE_TYPE", ERR_BAD_MODE_TYPE);
      add("SB_ERR_BAD_MAC_TYPE", ERR_BAD_MAC_TYPE);
      add("SB_ERR_BAD_ECDH_TYPE", ERR_BAD_ECDH_TYPE);
      add("SB_ERR_BAD_PARAMETER", ERR_BAD_PARAMETER);
      add("SB_ERR_NULL_OID", ERR_NULL_OID);
      add("SB_ERR_BAD_INPUT_FORMAT", ERR_BAD_INPUT_FORMAT);
      add("SB_ERR_NULL_HANDLE", ERR_NULL_HANDLE);
      add("SB_ERR_BAD_HANDLE", ERR_BAD_HANDLE);
      add("SB_ERR_BAD_ALLOC_POLICY", ERR_BAD_ALLOC_POLICY);
      add("SB_ERR_ECC_NOT_SUPPORTED", ERR_ECC_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_SECT163K1_NOT_SUPPORTED", ERR_ECC_CURVE_SECT163K1_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_SECT163R2_NOT_SUPPORTED", ERR_ECC_CURVE_SECT163R2_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_SECT233K1_NOT_SUPPORTED", ERR_ECC_CURVE_SECT233K1_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_SECT233R1_NOT_SUPPORTED", ERR_ECC_CURVE_SECT233R1_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_SECT239K1_NOT_SUPPORTED", ERR_ECC_CURVE_SECT239K1_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_SECT283K1_NOT_SUPPORTED", ERR_ECC_CURVE_SECT283K1_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_SECT283R1_NOT_SUPPORTED", ERR_ECC_CURVE_SECT283R1_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_SECT409K1_NOT_SUPPORTED", ERR_ECC_CURVE_SECT409K1_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_SECT409R1_NOT_SUPPORTED", ERR_ECC_CURVE_SECT409R1_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_SECT571K1_NOT_SUPPORTED", ERR_ECC_CURVE_SECT571K1_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_SECT571R1_NOT_SUPPORTED", ERR_ECC_CURVE_SECT571R1_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_SECP160R1_NOT_SUPPORTED", ERR_ECC_CURVE_SECP160R1_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_SECP192R1_NOT_SUPPORTED", ERR_ECC_CURVE_SECP192R1_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_SECP224R1_NOT_SUPPORTED", ERR_ECC_CURVE_SECP224R1_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_SECP256R1_NOT_SUPPORTED", ERR_ECC_CURVE_SECP256R1_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_SECP384R1_NOT_SUPPORTED", ERR_ECC_CURVE_SECP384R1_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_SECP521R1_NOT_SUPPORTED", ERR_ECC_CURVE_SECP521R1_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_WTLS5_NOT_SUPPORTED", ERR_ECC_CURVE_WTLS5_NOT_SUPPORTED);
      add("SB_ERR_ECC_CURVE_WAPI1_NOT_SUPPORTED", ERR_ECC_CURVE_WAPI1_NOT_SUPPORTED);
      add("SB_ERR_ECC_BAD_CURVE", ERR_ECC_BAD_CURVE);
      add("SB_ERR_RSA_NOT_SUPPORTED", ERR_RSA_NOT_SUPPORTED);
      add("SB_ERR_IDLC_NOT_SUPPORTED", ERR_IDLC_NOT_SUPPORTED);
      add("SB_ERR_AES_NOT_SUPPORTED", ERR_AES_NOT_SUPPORTED);
      add("SB_ERR_DES_NOT_SUPPORTED", ERR_DES_NOT_SUPPORTED);
      add("SB_ERR_ARC2_NOT_SUPPORTED", ERR_ARC2_NOT_SUPPORTED);
      add("SB_ERR_ARC4_NOT_SUPPORTED", ERR_ARC4_NOT_SUPPORTED);
      add("SB_ERR_RC5_NOT_SUPPORTED", ERR_RC5_NOT_SUPPORTED);
      add("SB_ERR_AUTHENC_NOT_SUPPORTED", ERR_AUTHENC_NOT_SUPPORTED);
      add("SB_ERR_MD2_NOT_SUPPORTED", ERR_MD2_NOT_SUPPORTED);
      add("SB_ERR_MD4_NOT_SUPPORTED", ERR_MD4_NOT_SUPPORTED);
      add("SB_ERR_MD5_NOT_SUPPORTED", ERR_MD5_NOT_SUPPORTED);
      add("SB_ERR_SHA1_NOT_SUPPORTED", ERR_SHA1_NOT_SUPPORTED);
      add("SB_ERR_SHA224_NOT_SUPPORTED", ERR_SHA224_NOT_SUPPORTED);
      add("SB_ERR_SHA256_NOT_SUPPORTED", ERR_SHA256_NOT_SUPPORTED);
      add("SB_ERR_SHA384_NOT_SUPPORTED", ERR_SHA384_NOT_SUPPORTED);
      add("SB_ERR_SHA512_NOT_SUPPORTED", ERR_SHA512_NOT_SUPPORTED);
      add("SB_ERR_AES_MMO_NOT_SUPPORTED", ERR_AES_MMO_NOT_SUPPORTED);
      add("SB_ERR_HMAC_MD2_NOT_SUPPORTED", ERR_HMAC_MD2_NOT_SUPPORTED);
      add("SB_ERR_HMAC_MD4_NOT_SUPPORTED", ERR_HMAC_MD4_NOT_SUPPORTED);
      add("SB_ERR_HMAC_MD5_NOT_SUPPORTED", ERR_HMAC_MD5_NOT_SUPPORTED);
      add("SB_ERR_HMAC_SHA1_NOT_SUPPORTED", ERR_HMAC_SHA1_NOT_SUPPORTED);
      add("SB_ERR_HMAC_SHA224_NOT_SUPPORTED", ERR_HMAC_SHA224_NOT_SUPPORTED);
      add("SB_ERR_HMAC_SHA256_NOT_SUPPORTED", ERR_HMAC_SHA256_NOT_SUPPORTED);
      add("SB_ERR_HMAC_SHA384_NOT_SUPPORTED", ERR_HMAC_SHA384_NOT_SUPPORTED);
      add("SB_ERR_HMAC_SHA512_NOT_SUPPORTED", ERR_HMAC_SHA512_NOT_SUPPORTED);
      add("SB_ERR_MAC_XCBC_AES_NOT_SUPPORTED", ERR_MAC_XCBC_AES_NOT_SUPPORTED);
      add("SB_ERR_MAC_CMAC_AES_NOT_SUPPORTED", ERR_MAC_CMAC_AES_NOT_SUPPORTED);
      add("SB_ERR_RNG_NOT_SUPPORTED", ERR_RNG_NOT_SUPPORTED);
      add("SB_ERR_KDF_ANSI_SHA1_NOT_SUPPORTED", ERR_KDF_ANSI_SHA1_NOT_SUPPORTED);
      add("SB_ERR_KDF_IEEE_KDF1_SHA1_NOT_SUPPORTED", ERR_KDF_IEEE_KDF1_SHA1_NOT_SUPPORTED);
      add("SB_ERR_KDF_ANSI_SHA224_NOT_SUPPORTED", ERR_KDF_ANSI_SHA224_NOT_SUPPORTED);
      add("SB_ERR_KDF_ANSI_SHA256_NOT_SUPPORTED", ERR_KDF_ANSI_SHA256_NOT_SUPPORTED);
      add("SB_ERR_KDF_ANSI_SHA384_NOT_SUPPORTED", ERR_KDF_ANSI_SHA384_NOT_SUPPORTED);
      add("SB_ERR_KDF_ANSI_SHA512_NOT_SUPPORTED", ERR_KDF_ANSI_SHA512_NOT_SUPPORTED);
      add("SB_ERR_KDF_PKCS5_V1_MD2_NOT_SUPPORTED", ERR_KDF_PKCS5_V1_MD2_NOT_SUPPORTED);
      add("SB_ERR_KDF_PKCS5_V1_MD5_NOT_SUPPORTED", ERR_KDF_PKCS5_V1_MD5_NOT_SUPPORTED);
      add("SB_ERR_KDF_PKCS5_V1_SHA1_NOT_SUPPORTED", ERR_KDF_PKCS5_V1_SHA1_NOT_SUPPORTED);
      add("SB_ERR_KDF_PKCS5_V2_SHA1_NOT_SUPPORTED", ERR_KDF_PKCS5_V2_SHA1_NOT_SUPPORTED);
      add("SB_ERR_KDF_PKCS5_V2_SHA256_NOT_SUPPORTED", ERR_KDF_PKCS5_V2_SHA256_NOT_SUPPORTED);
      add("SB_ERR_KDF_PKCS12_V1_SHA1_NOT_SUPPORTED", ERR_KDF_PKCS12_V1_SHA1_NOT_SUPPORTED);
      add("SB_ERR_KDF_PKCS12_V1_SHA256_NOT_SUPPORTED", ERR_KDF_PKCS12_V1_SHA256_NOT_SUPPORTED);
      add("SB_ERR_SEED_NOT_SUPPORTED", ERR_SEED_NOT_SUPPORTED);
      add("SB_ERR_KDF_BAD_ALGORITHM", ERR_KDF_BAD_ALGORITHM);
      add("SB_ERR_UNWRAP_FAILED", ERR_UNWRAP_FAILED);
      add("SB_ERR_MULTI_DIGEST_EXCEEDED", ERR_MULTI_DIGEST_EXCEEDED);
      // Literal 0x3080, equal to ERR_IDLC_GROUP_IPSEC_1_NOT_SUPPORTED today. As with the other
      // literal calls, this entry would not follow a changed constant.
      add("SB_ERR_IDLC_GROUP_IPSEC_1_NOT_SUPPORTED", 0x3080);
      add("SB_ERR_IDLC_GROUP_IPSEC_2_NOT_SUPPORTED", ERR_IDLC_GROUP_IPSEC_2_NOT_SUPPORTED);
      add("SB_ERR_IDLC_GROUP_IPSEC_5_NOT_SUPPORTED", ERR_IDLC_GROUP_IPSEC_5_NOT_SUPPORTED);
      add("SB_ERR_IDLC_GROUP_WTLS_1_NOT_SUPPORTED", ERR_IDLC_GROUP_WTLS_1_NOT_SUPPORTED);
      add("SB_ERR_IDLC_GROUP_WTLS_2_NOT_SUPPORTED", ERR_IDLC_GROUP_WTLS_2_NOT_SUPPORTED);
      // The IPSEC_14 to IPSEC_18 entries use the literals 0x3085 to 0x3089 instead of their
      // constants. They match the declared values today.
      add("SB_ERR_IDLC_GROUP_IPSEC_14_NOT_SUPPORTED", 0x3085);
      add("SB_ERR_IDLC_GROUP_IPSEC_15_NOT_SUPPORTED", 0x3086);
      add("SB_ERR_IDLC_GROUP_IPSEC_16_NOT_SUPPORTED", 0x3087);
      add("SB_ERR_IDLC_GROUP_IPSEC_17_NOT_SUPPORTED", 0x3088);
      add("SB_ERR_IDLC_GROUP_IPSEC_18_NOT_SUPPORTED", 0x3089);
      add("SB_ERR_IDLC_BAD_GROUP", ERR_IDLC_BAD_GROUP);
      add("SB_ERR_KDF_NIST_ALT1_NOT_SUPPORTED", ERR_KDF_NIST_ALT1_NOT_SUPPORTED);
      add("SB_ERR_KDF_PKCS5_V2_SHA224_NOT_SUPPORTED", ERR_KDF_PKCS5_V2_SHA224_NOT_SUPPORTED);
      add("SB_ERR_KDF_PKCS5_V2_SHA384_NOT_SUPPORTED", ERR_KDF_PKCS5_V2_SHA384_NOT_SUPPORTED);
      add("SB_ERR_KDF_PKCS5_V2_SHA512_NOT_SUPPORTED", ERR_KDF_PKCS5_V2_SHA512_NOT_SUPPORTED);
      add("SB_ERR_KDF_PKCS12_V1_SHA224_NOT_SUPPORTED", ERR_KDF_PKCS12_V1_SHA224_NOT_SUPPORTED);
      add("SB_ERR_KDF_PKCS12_V1_SHA384_NOT_SUPPORTED", ERR_KDF_PKCS12_V1_SHA384_NOT_SUPPORTED);
      add("SB_ERR_KDF_PKCS12_V1_SHA512_NOT_SUPPORTED", ERR_KDF_PKCS12_V1_SHA512_NOT_SUPPORTED);
      add("SB_ERR_KS_NOT_SUPPORTED", ERR_KS_NOT_SUPPORTED);
      add("SB_ERR_CS_BASE", ERR_CS_BASE);
      // Literal 0x3200, the current value of ERR_BS_BASE.
      add("SB_ERR_BS_BASE", 0x3200);
      add("SB_ERR_PKCS11_VENDOR_BASE", ERR_PKCS11_VENDOR_BASE);
      add("SB_ERR_CAC_BASE", ERR_CAC_BASE);
      add("SB_ERR_OS_BASE", ERR_OS_BASE);
      add("SB_ERR_CGX_BASE", ERR_CGX_BASE);
      add("SB_ERR_PKCS11_BASE", ERR_PKCS11_BASE);
      // Literals 0x3A00 to 0x3D00 match ERR_I300_BASE, ERR_WTP_BASE, ERR_PQ_BASE and ERR_ES_BASE
      // today.
      add("SB_ERR_I300_BASE", 0x3A00);
      add("SB_ERR_WTP_BASE", 0x3B00);
      add("SB_ERR_PQ_BASE", 0x3C00);
      add("SB_ERR_ES_BASE", 0x3D00);
      // The JNI_ names are stored without the SB_ prefix that every earlier entry carries. Code
      // that strips or checks that prefix sees these names unchanged.
      add("JNI_LOOKUP_FAILED", JNI_LOOKUP_FAILED);
      // These JNI entries, 0x7002 to 0x7006, have no matching constants. They are reachable only
      // by numeric value through getErrorNames.
      add("JNI_ALLOC_FAILED", 0x7002);
      add("JNI_GET_ELEMENTS_FAILED", 0x7003);
      add("JNI_MISSING_PARAMETER", 0x7004);
      add("JNI_INCORRECT_LENGTH", 0x7005);
      // Registers 0x7006, which the next call registers again.
      add("JNI_NULL_PARAM", 0x7006);
      // Same key, 0x7006, as the previous call, so this name replaces it. After initialization,
      // get(0x7006), that is get(28678), returns "JNI_INVALID_PARAM", and "JNI_NULL_PARAM" is not
      // in the map.
      add("JNI_INVALID_PARAM", 0x7006);
      // From here on the field holds a read-only view, and the HashMap behind it is no longer
      // referenced by any field. Any later add call reaches Map.put on the wrapper and throws
      // UnsupportedOperationException.
      errorNames = Collections.unmodifiableMap(errorNames);
  }

  /**
   * Stores the code as the key and the name as the value, the reverse of the constant
   * declarations. A second call with an existing value replaces the previous name. It only
   * succeeds while the static initializer is still filling the mutable map.
   */
  static void add(final String paramName, final int errorValue) {
      // The int argument is autoboxed to an Integer key. Lookups with an int are boxed the same
      // way, so equal values find the entry.
      errorNames.put(errorValue, paramName);
  }

  /**
   * Returns the same unmodifiable map on every call, so callers can read but not add or remove
   * entries. An unregistered code such as 0xE304 or 0x3003 gives null from get. Iteration order
   * follows the underlying HashMap and is not defined.
   */
  public static Map<Integer, String> getErrorNames() {
      return errorNames;
  }

  /**
   * Private, so no instance can be created.
   */
  private Sbreturn() {
    // Constants class
  }
}
