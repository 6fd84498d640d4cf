package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.openscience.cdk.config.Isotopes;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Calculates a molecule's masses, formulas, composition and atom counts, implicit hydrogens
 * included. An isotope's key is atomic number * 1000 + mass number (0: the natural mix).
 */
public class ElementalAnalyser {

    /**
     * Conventional standard atomic weights (IUPAC, abridged) by atomic number; for an element
     * with no stable isotope, the mass number of its longest-lived isotope.
     */
    private static final String[] WEIGHTS = ("0 1.008 4.0026 6.94 9.0122 10.81 12.011 14.007 "
        + "15.999 18.998 20.180 22.990 24.305 26.982 28.085 30.974 32.06 35.45 39.95 39.098 "
        + "40.078 44.956 47.867 50.942 51.996 54.938 55.845 58.933 58.693 63.546 65.38 69.723 "
        + "72.630 74.922 78.971 79.904 83.798 85.468 87.62 88.906 91.224 92.906 95.95 98 101.07 "
        + "102.91 106.42 107.87 112.41 114.82 118.71 121.76 127.60 126.90 131.29 132.91 137.33 "
        + "138.91 140.12 140.91 144.24 145 150.36 151.96 157.25 158.93 162.50 164.93 167.26 "
        + "168.93 173.05 174.97 178.49 180.95 183.84 186.21 190.23 192.22 195.08 196.97 200.59 "
        + "204.38 207.2 208.98 209 210 222 223 226 227 232.04 231.04 238.03 237 244 243 247 247 "
        + "251 252 257 258 259 266 267 268 269 270 269 278 281 282 285 286 289 290 293 294 294")
        .split(" ");

    /** Decimals of the exact mass: CDK's isotope masses are known to 1e-6 u or better. */
    private static final int EXACT_MASS_PRECISION = 5;

    private static final Isotopes ISOTOPES;

    static {
        try {
            // CDK reads its isotope table here; an IOException becomes
            // ExceptionInInitializerError, so the class fails to load instead of each call
            // failing.
            ISOTOPES = Isotopes.getInstance();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Must be set before any result method: every one reads it, and a null molecule ends in
     * NullPointerException.
     */
    private Molecule molecule;

    /** Sets the molecule to analyse. */
    public void setMolecule(Molecule mol) {
        molecule = mol;
    }

    /** Returns the molecular mass from the standard atomic weights. */
    public double mass() {
        return sum(false);
    }

    /** Returns the monoisotopic mass. */
    public double exactMass() {
        return sum(true);
    }

    /** Returns the decimals of the mass: the fewest among the weights used. */
    public int massPrecision() {
        // Isotope keys count as exact masses with 5 decimals, and natural atoms by their written
        // weight: C 12.011, H 1.008 and O 15.999 give 3, and Cl 35.45 gives 2. An empty molecule
        // gives 5.
        return count(molecule, true).keySet().stream()
                .mapToInt(k -> k % 1000 > 0 ? EXACT_MASS_PRECISION : decimals(k / 1000))
                .min().orElse(EXACT_MASS_PRECISION);
    }

    /** Returns the decimals of the exact mass. */
    public int exactMassPrecision() {
        return EXACT_MASS_PRECISION;
    }

    /** Returns the formula in Hill order, isotopes counted under their element. */
    public String formula() {
        return formula(molecule, false, true);
    }

    /** Returns isotopeFormula(true). */
    public String isotopeFormula() {
        return isotopeFormula(true);
    }

    /** Returns the formula with the isotopes apart, 2H written D if symbolD. */
    public String isotopeFormula(boolean symbolD) {
        return formula(molecule, true, symbolD);
    }

    /** Returns the formulas of the fragments, joined by '.'. */
    public String dotDisconnectedFormula() {
        return dotDisconnected(false, true);
    }

    /** Returns dotDisconnectedIsotopeFormula(true). */
    public String dotDisconnectedIsotopeFormula() {
        return dotDisconnectedIsotopeFormula(true);
    }

    /** Returns the isotope formulas of the fragments, joined by '.', 2H written D if symbolD. */
    public String dotDisconnectedIsotopeFormula(boolean symbolD) {
        return dotDisconnected(true, symbolD);
    }

    /** Returns each element's mass percent with these decimals, in formula order. */
    public String composition(int decimals) {
        return composition(decimals, false, true);
    }

    /** Returns isotopeComposition(decimals, true). */
    public String isotopeComposition(int decimals) {
        return isotopeComposition(decimals, true);
    }

    /** Returns the composition with the isotopes apart, 2H written D if symbolD. */
    public String isotopeComposition(int decimals, boolean symbolD) {
        return composition(decimals, true, symbolD);
    }

    /** Returns the number of atoms. */
    public int atomCount() {
        // Implicit hydrogens are included: CH3-13CH2-O-D plus water has 5 atoms and 7 implicit H,
        // so 12.
        return count(molecule, true).values().stream().mapToInt(Integer::intValue).sum();
    }

    /** Returns the number of atoms of an element. */
    public int atomCount(int atno) {
        return count(molecule, false).getOrDefault(atno * 1000, 0);
    }

    /** Returns the number of atoms of an isotope; massno 0 counts those without one. */
    public int atomCount(int atno, int massno) {
        // Implicit hydrogens count only under key 1000, so (1, 0) counts them but not D.
        return count(molecule, true).getOrDefault(atno * 1000 + massno, 0);
    }

    /** Counts the atoms by isotope, or by element, in Hill order. */
    private static Map<Integer, Integer> count(Molecule mol, boolean isotopes) {
        // Keys are ordered by hill(), chosen by whether this molecule has carbon, so iterating
        // gives formula order.
        Map<Integer, Integer> counts = new TreeMap<>(hill(mol.hasAtom(6)));
        for (MolAtom a : mol.getAtoms()) {
            // Mass numbers stay below 1000, so 13C becomes 6013 and a natural carbon 6000.
            counts.merge(a.getAtno() * 1000 + (isotopes ? a.getMassno() : 0), 1, Integer::sum);
            if (a.getImplicitHcount() > 0) {
                // Implicit hydrogens are always natural hydrogen, key 1000, even when counting
                // isotopes.
                counts.merge(1000, a.getImplicitHcount(), Integer::sum);
            }
        }
        return counts;
    }

    private double sum(boolean exact) {
        // Counted by isotope even for the standard mass: a labelled atom adds its isotope's exact
        // mass, and a natural one its standard weight.
        return count(molecule, true).entrySet().stream()
                .mapToDouble(e -> e.getValue() * weight(e.getKey(), exact)).sum();
    }

    /** Returns an isotope's exact mass; an element's standard weight, or exact mass if exact. */
    private static double weight(int key, boolean exact) {
        // Indexed by atomic number; numbers above 118 fall outside the table.
        String w = WEIGHTS[key / 1000];
        if (key % 1000 == 0 && !exact) {
            return Double.parseDouble(w);
        }
        // A weight without a point is a mass number, so an element without a stable isotope takes
        // that isotope's exact mass (98 for Tc). Otherwise the major isotope's mass is used.
        int massno = key % 1000 > 0 ? key % 1000 : w.contains(".") ? 0 : Integer.parseInt(w);
        return massno > 0 ? ISOTOPES.getExactMass(key / 1000, massno)
                          : ISOTOPES.getMajorIsotopeMass(key / 1000);
    }

    /** Returns the decimals written in an element's weight, 0 for a mass number. */
    private static int decimals(int atno) {
        int dot = WEIGHTS[atno].indexOf('.');
        // Counts the characters after the point: "12.011" gives 3, "207.2" gives 1, "98" gives 0.
        return dot < 0 ? 0 : WEIGHTS[atno].length() - dot - 1;
    }

    /** Orders isotopes as Hill: C, H, then the rest by symbol; without carbon, all by symbol. */
    private static Comparator<Integer> hill(boolean carbon) {
        // "" and " " sort before every symbol
        return Comparator.comparing((Integer k) -> carbon && k / 1000 == 6 ? ""
                : carbon && k / 1000 == 1 ? " " : MolAtom.symbolOf(k / 1000))
                .thenComparing(k -> k % 1000);
    }

    /** Writes an isotope: the element's symbol, or as [13C]; 2H as D with symbolD. */
    private static String symbol(int key, boolean symbolD) {
        String s = MolAtom.symbolOf(key / 1000);
        // 6013 gives [13C]; 1002 gives D only with symbolD, else [2H].
        return key % 1000 == 0 ? s : symbolD && key == 1002 ? "D" : "[" + key % 1000 + s + "]";
    }

    private static String formula(Molecule mol, boolean isotopes, boolean symbolD) {
        StringBuilder sb = new StringBuilder();
        // A count of 1 is left out, as formulas write it.
        count(mol, isotopes).forEach((k, n) -> sb.append(symbol(k, symbolD)).append(n > 1 ? n : ""));
        return sb.toString();
    }

    private String dotDisconnected(boolean isotopes, boolean symbolD) {
        // Fragments come in order of their first atoms, so the dot-joined order follows atom
        // order.
        return Arrays.stream(molecule.getFragments())
                .map(f -> formula(f, isotopes, symbolD)).collect(Collectors.joining("."));
    }

    private String composition(int decimals, boolean isotopes, boolean symbolD) {
        Map<Integer, Double> masses = new TreeMap<>(hill(molecule.hasAtom(6)));
        count(molecule, true).forEach((k, n) ->
                masses.merge(isotopes ? k : k / 1000 * 1000, n * weight(k, false), Double::sum));
        // This is the same isotope-by-isotope sum as the numerators, so the percents add up to 100
        // before rounding.
        double total = mass();
        // Locale.ROOT keeps '.' as the decimal separator; "%%" writes a literal percent sign.
        return masses.entrySet().stream().map(e -> symbol(e.getKey(), symbolD) + String.format(
                Locale.ROOT, " %." + decimals + "f%%", 100 * e.getValue() / total))
                .collect(Collectors.joining(", "));
    }
}
