/*
 * Supplies lenient number-parsing scanners backed by ICU collation, one per locale and extras
 * string, cached in a map. get checks the cache and otherwise calls createRuleSet, which builds a
 * RuleBasedCollator, optionally extended with extra rules, and wraps it in RuleSetAdapter. The
 * adapter compares text and keys by primary collation order only, so differences ICU ranks at
 * weaker levels, typically case and accents, do not stop a match.
 */
package app.numberformat;

import com.ibm.icu.impl.ICUDebug;
import com.ibm.icu.text.CollationElementIterator;
import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RbnfLenientScanner;
import com.ibm.icu.text.RbnfLenientScannerProvider;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class RuleBasedNumberFormatFactory implements RbnfLenientScannerProvider {
   public static final int DEFAULT_FLAGS = 0;
   private static final boolean DEBUG_ENABLED = ICUDebug.enabled("rbnf");
   /**
    * Keyed by locale string plus extras; entries are never removed, and every access is
    * synchronized on the map itself.
    */
   private Map<String, RbnfLenientScanner> ruleSetCache = new HashMap<String, RbnfLenientScanner>();

   @Deprecated
   public RuleBasedNumberFormatFactory() {
   }

   @Override
   @Deprecated
   public RbnfLenientScanner get(ULocale locale, String extras) {
      // A null extras becomes the text "null" in the key, so a call for en_US with null extras
      // caches under "en_US/null".
      String key = locale.toString() + "/" + extras;
      synchronized (this.ruleSetCache) {
         RbnfLenientScanner cached = this.ruleSetCache.get(key);
         if (cached != null) {
            return cached;
         }
      }

      // Built outside the lock, so two threads missing on the same key may each create a scanner;
      // the later put replaces the earlier entry and each caller returns the one it built.
      RbnfLenientScanner scanner = this.createRuleSet(locale, extras);
      synchronized (this.ruleSetCache) {
         this.ruleSetCache.put(key, scanner);
         return scanner;
      }
   }

   @Deprecated
   protected RbnfLenientScanner createRuleSet(ULocale locale, String extras) {
      RuleBasedCollator collator;
      try {
         // The cast expects the locale's collator to be rule-based; if it is not, or the extra
         // rules fail to compile, the catch below leaves the collator null.
         collator = (RuleBasedCollator) Collator.getInstance(locale.toLocale());
         if (extras != null) {
            // Extra rules are appended after the locale's own rules, so they are applied on top of
            // them when the combined string is compiled.
            String rules = collator.getRules() + extras;
            collator = new RuleBasedCollator(rules);
         }

         // 17 = canonical decomposition
         collator.setDecomposition(17);
      } catch (Exception e) {
         // The stack trace and marker line are printed only when ICU debugging is enabled for
         // "rbnf"; otherwise the failure is silent.
         if (DEBUG_ENABLED) {
            e.printStackTrace();
            System.out.println("++++");
         }
         collator = null;
      }

      return new RuleBasedNumberFormatFactory.RuleSetAdapter(collator);
   }

   private static class RuleSetAdapter implements RbnfLenientScanner {
      /**
       * May be null when createRuleSet caught an exception.
       */
      private final RuleBasedCollator ruleBasedSet;

      private RuleSetAdapter(RuleBasedCollator ruleBasedSet) {
         this.ruleBasedSet = ruleBasedSet;
      }

      @Override
      public int[] findText(String text, String key, int startingAt) {
         // Tries each start position from startingAt onward and returns {position, length} for the
         // first where key matches as a collation prefix; {-1, 0} means no match. A startingAt at
         // or past text.length() goes straight to {-1, 0}.
         for(int position = startingAt; position < text.length(); ++position) {
            int length = this.prefixLength(text.substring(position), key);
            if (length != 0) {
               return new int[]{position, length};
            }
         }

         return new int[]{-1, 0};
      }

      @Override
      public boolean allIgnorable(String text) {
         CollationElementIterator iterator = this.ruleBasedSet.getCollationElementIterator(text);

         int element;
         // Steps past elements whose primary order is 0; the loop ends at the first significant
         // element or at -1, the iterator's end marker. Empty text therefore counts as all
         // ignorable.
         for(element = iterator.next(); element != -1 && CollationElementIterator.primaryOrder(element) == 0; element = iterator.next()) {
            ;
         }

         boolean ignorable;
         if (element == -1) {
            ignorable = true;
         } else {
            ignorable = false;
         }

         return ignorable;
      }

      @Override
      public int prefixLength(String text, String prefix) {
         // Returns how many chars of text the prefix covers when both are compared element by
         // element on primary order, skipping primary-ignorable elements on either side; 0 means
         // no match.
         CollationElementIterator textIterator = this.ruleBasedSet.getCollationElementIterator(text);
         CollationElementIterator prefixIterator = this.ruleBasedSet.getCollationElementIterator(prefix);
         // textElement is always read one element ahead of the comparison, which is why the final
         // offset is corrected below.
         int textElement = textIterator.next();

         int prefixElement;
         for(prefixElement = prefixIterator.next(); prefixElement != -1; prefixElement = prefixIterator.next()) {
            // skip elements whose primary order is ignorable
            while(CollationElementIterator.primaryOrder(textElement) == 0 && textElement != -1) {
               textElement = textIterator.next();
            }

            while(CollationElementIterator.primaryOrder(prefixElement) == 0 && prefixElement != -1) {
               prefixElement = prefixIterator.next();
            }

            // An exhausted prefix means every significant element matched, so the loop ends and
            // the length is computed.
            if (prefixElement == -1) {
               break;
            }

            // Text ran out before the prefix did, so the prefix cannot match.
            if (textElement == -1) {
               return 0;
            }

            int textPrimary = CollationElementIterator.primaryOrder(textElement);
            int prefixPrimary = CollationElementIterator.primaryOrder(prefixElement);
            if (textPrimary != prefixPrimary) {
               return 0;
            }

            textElement = textIterator.next();
         }

         // Because textElement was already read past the match, the offset sits one position
         // beyond it unless text ended. Example: text "twenty one", prefix "twenty": after
         // matching y the space is read, offset 7, minus 1 gives 6; for text "twenty" the end is
         // hit and 6 is kept. An empty prefix yields 0.
         int offset = textIterator.getOffset();
         if (textElement != -1) {
            --offset;
         }

         return offset;
      }
   }
}
