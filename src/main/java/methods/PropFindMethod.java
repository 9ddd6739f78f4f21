package methods;

/**
 * PROPFIND: asks for the properties named in its body at the given depth.
 */
public class PropFindMethod extends DavMethod {
    public void setDepth(int depth) {
        setRequestHeader("Depth", (depth == Integer.MAX_VALUE) ? "infinity" : String.valueOf(depth));
    }

    @Override
    public String getName() {
        return "PROPFIND";
    }
}
