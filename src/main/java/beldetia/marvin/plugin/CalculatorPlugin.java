package beldetia.marvin.plugin;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Properties;

/** Base class of the calculator plugins that the host program loads. */
public abstract class CalculatorPlugin {

    /** The molecule that {@link #setMolecule} took. */
    private Molecule molecule;
    /** Decimals of {@link #format}, and whether trailing zeros are written. */
    private int doublePrecision;
    /**
     * These default to 0 and false, so format writes whole numbers until a precision is set.
     */
    private boolean fixedPrecision;

    // The plugin's own methods that setMolecule and the host program call.

    public abstract void setParameters(Properties param) throws PluginException;

    public abstract boolean handlesMultiFragmentMolecules();

    public abstract void checkMolecule(Molecule mol) throws PluginException;

    public abstract void standardize(Molecule mol);

    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    public abstract boolean run() throws PluginException;

    public abstract Object[] getResultTypes();

    public abstract String getTypeString(Object type);

    public abstract Object getResult(Object type, int frIndex) throws PluginException;

    public abstract String getResultAsString(Object type, int frIndex, Object result)
                                             throws PluginException;

    /** Checks the molecule, keeps its largest fragment if need be, and passes it on. */
    public void setMolecule(Molecule mol) throws PluginException {
        // Checked on the whole input before a fragment is picked, so an invalid atom in any
        // fragment is refused.
        checkMolecule(mol);
        if (!handlesMultiFragmentMolecules()) {
            // Largest by explicit atom count; implicit hydrogens don't count. Among equal sizes
            // Stream.max keeps the first, and an atomless molecule stays as it is.
            mol = Arrays.stream(mol.getFragments())
                        .max(Comparator.comparingInt(f -> f.getAtoms().size())).orElse(mol);
        }
        // Standardized before storing, so the display molecule and the input molecule are the same
        // object.
        standardize(mol);
        molecule = mol;
        setInputMolecule(mol);
    }

    /** Returns the molecule that {@link #setMolecule} took. */
    protected Molecule getDisplayMolecule() {
        return molecule;
    }

    /** Throws an exception if the type is not one of the valid types. */
    protected void checkType(String type, String[] validTypes) throws PluginException {
        // Type names match ignoring case.
        if (Arrays.stream(validTypes).noneMatch(type::equalsIgnoreCase)) {
            throw new PluginException("Unknown type: " + type);
        }
    }

    /** Tells whether the molecule holds a pseudo atom. */
    protected boolean containsPseudoAtom(Molecule mol) {
        return mol.hasAtom(MolAtom.PSEUDO);
    }

    /** Tells whether the molecule holds a structural repeating unit (SRU) S-group. */
    protected boolean containsSRUSgroup(Molecule mol) {
        return mol.getSgroupTypes().contains("SRU");
    }

    /** Tells whether the molecule holds an R-group atom. */
    protected boolean isRgrouped(Molecule mol) {
        return mol.hasAtom(MolAtom.RGROUP);
    }

    /** Sets the user's precision, at most that many decimals; null changes nothing. */
    protected void setDoublePrecision(String precision) {
        if (precision != null) {
            // A non-numeric value throws NumberFormatException, not PluginException.
            setDoublePrecision(Integer.parseInt(precision), false);
        }
    }

    /** Sets the decimals: exactly that many if fixed, else at most. */
    protected void setDoublePrecision(int precision, boolean fixed) {
        doublePrecision = precision;
        fixedPrecision = fixed;
    }

    /** Writes a number with the precision set last, with '.' as decimal separator. */
    protected String format(double d) {
        // Pattern "0" writes at least one integer digit and no grouping separators.
        DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        f.setMaximumFractionDigits(doublePrecision);
        // Fixed precision pads with trailing zeros: at 5 decimals, 48.0515 is written 48.05150
        // when fixed and 48.0515 otherwise.
        f.setMinimumFractionDigits(fixedPrecision ? doublePrecision : 0);
        return f.format(d);
    }
}
