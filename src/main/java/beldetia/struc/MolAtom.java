package beldetia.struc;

import org.openscience.cdk.config.Elements;

/** An atom of a molecule, with its implicit hydrogens. */
public class MolAtom {

    /** Atomic numbers of the special atoms: a query atom (any atom), pseudo and R-group atoms. */
    public static final int ANY = 119, PSEUDO = 120, RGROUP = 121;

    /**
     * Atoms compare by identity, which Molecule's fragment search relies on.
     */
    private final int atno;
    private final int massno;
    private final int implicitHcount;

    /** Constructs an atom. */
    public MolAtom(int atno, int massno, int implicitHcount) {
        // Nothing is checked here; the analyser's keys need mass numbers below 1000 and atomic
        // numbers within its weight table.
        this.atno = atno;
        this.massno = massno;
        this.implicitHcount = implicitHcount;
    }

    /** Returns the atomic number. */
    public int getAtno() {
        return atno;
    }

    /** Returns the mass number, 0 for the natural isotope mix. */
    public int getMassno() {
        return massno;
    }

    /** Returns the number of implicit hydrogens. */
    public int getImplicitHcount() {
        return implicitHcount;
    }

    /** Returns the symbol of an element. */
    public static String symbolOf(int atno) {
        return Elements.ofNumber(atno).symbol();
    }
}
