/*
 * Wraps an ElementalAnalyser so that mass, exact mass, formulas, compositions and atom counts can
 * be requested by result-type name. setParameters reads a Properties object into fields that later
 * calls share: the result-type list, composition precision, atomic and mass numbers for atom
 * counting, the deuterium-symbol option and the single-fragment flag. A molecule is screened by
 * checkMolecule and handed to the analyser by setInputMolecule; each getter then asks the analyser
 * directly, so setInputMolecule must come before any result is read. getResult dispatches a type
 * name to a getter, getResultAsString formats the value, and getResultMolecule stores every
 * configured result as a property on the display molecule.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.ElementalAnalyser;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Plugin wrapper for molecular formula calculations.
 */
public class ElementalAnalyserPlugin extends CalculatorPlugin {

    /**
     * Accepted names for the comma-separated type parameter; each token is checked against this
     * list before it is stored in resultTypes.
     */
    private static String[] VALID_TYPES = {"mass", "exactmass", "formula", "isotopeformula",
                                        "dotdisconnectedformula", "dotdisconnectedisotopeformula",
                                        "composition", "isotopecomposition", "atomcount"};

    /**
     * Types reported when no type parameter has been given; setParameters replaces the whole
     * array, and getResultMolecule walks it in order.
     */
    private Object[] resultTypes = {"mass", "exactmass", "formula", "composition"};

    /** Analyzer to calculate properties. */
    private ElementalAnalyser analyser;
    /** Precision of composition calculations (default is 2 decimal places). */
    private int precision = -1;
    /** Atomic number (needed for atom count). */
    private int atomicNumber = -1;
    /** Mass number (needed for atom count) */
    private int massNumber = -1;
    /** Option to use symbol D for deuterium. */
    private boolean symbolD = true;
    /** Shows whether or not the plugin supports multiple fragments. */
    private boolean singleFragment = false;


    /**
     * Constructs a plugin.
     */
    public ElementalAnalyserPlugin() {
        // One analyser serves the plugin's whole lifetime, so every result reflects whichever
        // molecule was passed to setInputMolecule last.
        analyser = new ElementalAnalyser();
    }

    /**
     * Method for setting parameters.
     *
     * @param param properties of the plugin in a <code>Properties</code> object
     * @throws PluginException
     */
    public void setParameters(Properties param) throws PluginException {
        // Only the literal "true" in any letter case enables single-fragment mode; a missing
        // property leaves it off.
        singleFragment = "true".equalsIgnoreCase(param.getProperty("single"));
        // Numeric options are reset on each call so values from an earlier parameter set do not
        // carry over when a key is now absent; resultTypes, by contrast, keeps its previous value
        // when no type is given.
        precision = atomicNumber = massNumber = -1;

        String type = param.getProperty("type");
        if (type != null) {
            StringTokenizer st = new StringTokenizer(type, ",");
            // The array is sized from the token count, so "mass,formula" gives two entries.
            this.resultTypes = new Object[st.countTokens()];
            for(int n=0; st.hasMoreTokens(); n++) {
                String t = st.nextToken();
                // "exact mass" with a space is normalized so the stored type matches the compact
                // name that getResult and getTypeString recognise.
                if (t.equalsIgnoreCase("exact mass")) {
                    t = "exactmass";
                }
                checkType(t, VALID_TYPES);
                resultTypes[n] = t;
            }
        }

        String s = param.getProperty("precision");
        if (s != null) {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException out of this
            // method; the same holds for the number keys below.
            precision = Integer.parseInt(s);
        }

        setDoublePrecision(s);

        s = param.getProperty("z");
        if (s != null) {
            atomicNumber = Integer.parseInt(s);
        }

        // Read after "z", so when both keys are present the value of "atno" wins; "massno"
        // likewise wins over "m" below.
        s = param.getProperty("atno");
        if (s != null) {
            atomicNumber = Integer.parseInt(s);
        }

        s = param.getProperty("m");
        if (s != null) {
            massNumber = Integer.parseInt(s);
        }

        s = param.getProperty("massno");
        if (s != null) {
            massNumber = Integer.parseInt(s);
        }

        // The default argument makes an absent key mean true, while any value other than "true" in
        // any case turns the D symbol off.
        symbolD = "true".equalsIgnoreCase(param.getProperty("symbolD", "true"));
    }

    public boolean handlesMultiFragmentMolecules() {
        return !singleFragment;
    }

    /**
     * Checks if input molecule is valid for the plugin.
     *
     * @param mol input molecule
     * @throws PluginException if the molecule is invalid
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        // Checks run in this order and the first matching condition decides which message is
        // thrown.
        if (mol.isQuery()) {
            throw new PluginException("Calculation result is not defined for query molecules.");
        }
        if (containsPseudoAtom(mol)) {
            throw new PluginException("Calculation result is not defined for molecules " +
                                      "with pseudo atoms.");
        }
        if (containsSRUSgroup(mol)) {
            throw new PluginException("Calculation result is not defined for molecules " +
                                      "with SRU S-groups.");
        }
        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules " +
                                      "with R-groups.");
        }
    }

    /**
     * The input molecule is processed by this method. The molecule is passed to the
     * calculator object.
     */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        analyser.setMolecule(mol);
    }

    /**
     * Returns the molecular mass.
     */
    public double getMass() {
        return analyser.mass();
    }

    /**
     * Returns the exact mass.
     */
    public double getExactMass() {
        return analyser.exactMass();
    }

    /**
     * Returns the molecular formula.
     */
    public String getFormula() {
        return analyser.formula();
    }

    /**
     * Returns the isotope formula.
     */
    public String getIsotopeFormula() {
        return analyser.isotopeFormula();
    }

    /**
     * Overload used by getResult so the configured symbolD setting reaches the analyser; the
     * no-argument version leaves that choice to the analyser.
     */
    public String getIsotopeFormula(boolean symbolD) {
        return analyser.isotopeFormula(symbolD);
    }

    /**
     * Returns the dot-disconnected formula.
     */
    public String getDotDisconnectedFormula() {
        return analyser.dotDisconnectedFormula();
    }

    /**
     * Returns the dot-disconnected isotope formula.
     */
    public String getDotDisconnectedIsotopeFormula() {
        return analyser.dotDisconnectedIsotopeFormula();
    }

    public String getDotDisconnectedIsotopeFormula(boolean symbolD) {
        return analyser.dotDisconnectedIsotopeFormula(symbolD);
    }

    /**
     * Returns a composition string.
     */
    public String getComposition() {
        // A precision of -1 means none was set, giving 2 decimals; precision 0 is kept as 0
        // decimals, and 4 gives 4.
        int decimals = (precision >= 0) ? precision : 2;
        return analyser.composition(decimals);
    }

    /**
     * Returns a composition string.
     */
    public String getIsotopeComposition() {
        // Same default of 2 decimals as getComposition.
        int decimals = (precision >= 0) ? precision : 2;
        return analyser.isotopeComposition(decimals);
    }

    public String getIsotopeComposition(boolean symbolD) {
        int decimals = (precision >= 0) ? precision : 2;
        return analyser.isotopeComposition(decimals, symbolD);
    }

    /**
     * Returns the atom count.
     */
    public int getAllAtomCount() {
        return analyser.atomCount();
    }

    /**
     * Returns the atom count.
     */
    public int getAtomCount(int atno) {
        return analyser.atomCount(atno);
    }

    /**
     * Returns the atom count.
     */
    public int getAtomCount(int atno, int massno) {
        return analyser.atomCount(atno, massno);
    }

    /**
     * Returns a result for a result type
     */
    public Object getResult(Object type, int frIndex) throws PluginException {
        String str = type.toString();

        // Names are matched ignoring case, and several types also accept a spaced alias such as
        // "isotope formula"; an unmatched name falls through to the exception at the end.
        if (str.equalsIgnoreCase("mass")) {
            return new Double(getMass());
        }
        if (str.equalsIgnoreCase("exactmass")) {
            return new Double(getExactMass());
        }
        if (str.equalsIgnoreCase("formula")) {
            return getFormula();
        }
        if (str.equalsIgnoreCase("isotopeformula") || str.equalsIgnoreCase("isotope formula")) {
            return getIsotopeFormula(symbolD);
        }
        if (str.equalsIgnoreCase("dotdisconnectedformula") || str.equalsIgnoreCase("dot-disconnected formula")) {
            return getDotDisconnectedFormula();
        }
        if (str.equalsIgnoreCase("dotdisconnectedisotopeformula") || str.equalsIgnoreCase("dot-disconnected isotope formula")) {
            return getDotDisconnectedIsotopeFormula(symbolD);
        }
        if (str.equalsIgnoreCase("composition")) {
            return getComposition();
        }
        if (str.equalsIgnoreCase("isotopecomposition") || str.equalsIgnoreCase("isotope composition")) {
            return getIsotopeComposition(symbolD);
        }
        if (str.equalsIgnoreCase("atomcount") || str.equalsIgnoreCase("atom count")) {
            // With atomicNumber -1 the analyser's total count is returned; atomicNumber 6 with
            // massNumber 13 calls atomCount(6, 13), and atomicNumber 6 with massNumber -1 calls
            // atomCount(6). A mass number of 0 counts as set here.
            if (atomicNumber < 0) {
                return new Integer(getAllAtomCount());
            } else {
                if (massNumber >= 0) {
                    return new Integer(getAtomCount(atomicNumber, massNumber));
                } else {
                    return new Integer(getAtomCount(atomicNumber));
                }
            }
        }

        throw new PluginException("Unknown type: " + type);
    }

    /**
     * Returns a result for an argument string
     */
    public Object getResult(Object type, String argument) throws PluginException {
        // The argument, not the configured atomic and mass numbers, selects what is counted, and
        // the type is not consulted, so this overload always yields an atom count.
        int atno = -1, massno = -1;
        if (argument != null) {
            try {
                // Format is an atomic number optionally followed by a dot and a mass number:
                // "6.13" parses to atno 6 and massno 13, "8" to atno 8, while "x" or "6." throws
                // PluginException.
                int idx = argument.indexOf(".");
                if (idx != -1) {
                    massno = Integer.parseInt(argument.substring(idx + 1));
                    atno = Integer.parseInt(argument.substring(0, idx));
                } else {
                    atno = Integer.parseInt(argument);
                }
            } catch (NumberFormatException ex) {
                throw new PluginException("Argument string is invalid: " + argument);
            }
        }

        // Here zero counts as unset, so "0" or a null argument returns the total count.
        if (atno > 0) {
            if (massno > 0) {
                return new Integer(analyser.atomCount(atno, massno));
            } else {
                return new Integer(analyser.atomCount(atno));
            }
        } else {
            return new Integer(analyser.atomCount());
        }
    }

    /**
     * Returns a result as a string for a result type
     */
    public String getResultAsString(Object type, int frIndex, Object result)
                                    throws PluginException {
        String str = type.toString();

        if (str.equalsIgnoreCase("mass")) {
            // prec stays -1 when an explicit precision was configured, so the appended space below
            // can only occur with the analyser's default precision, which is passed to
            // setDoublePrecision before format is called.
            int prec = -1;
            if (precision == -1) {
                prec = analyser.massPrecision();
                setDoublePrecision(prec, true);
            }
            
            // The cast relies on result having come from getResult for the same type, which
            // returns a Double for mass.
            String d = format((Double) result);
            
            // a trailing space is appended when the default mass precision is 3
            if (prec == 3) {
                d += " ";
            }
            return d;
        }
        if (str.equalsIgnoreCase("exactmass") || str.equalsIgnoreCase("exact mass")) {
            // Same default handling as mass, using the analyser's exact-mass precision and without
            // the trailing space.
            if (precision == -1) {
                setDoublePrecision(analyser.exactMassPrecision(), true);
            }
            return format((Double) result);
        }

        // Every other type, including formulas, compositions and atom counts, is returned through
        // toString without formatting.
        return result.toString();
    }

    /**
     * Gives every type of results 1.
     */
    public int getResultCount(Object type) {
        return 1;
    }

    /**
     * Method to return the domain of results for a result type
     */
    public int getResultDomain(Object type) {
        return 2;
    }

    /**
     * Returns the result types, which are the properties calculated
     * by the plugin.
     */
    public Object[] getResultTypes() {
        return this.resultTypes;
    }

    /**
     * Returns a nice type string for a result type
     */
    public String getTypeString(Object type) {
        // Lowercasing makes the lookup case-insensitive; an unknown type is returned in lower
        // case.
        String str = type.toString().toLowerCase();

        if (str.equals("mass")) {
            return "Mass";
        } else if (str.equals("exactmass")) {
            return "Exact mass";
        } else if (str.equals("formula")) {
            return "Formula";
        } else if (str.equals("isotopeformula")) {
            return "Isotope formula";
        } else if (str.equals("dotdisconnectedformula")) {
            return "Dot-disconnected formula";
        } else if (str.equals("dotdisconnectedisotopeformula")) {
            return "Dot-disconnected isotope formula";
        } else if (str.equals("composition")) {
            return "Composition";
        } else if (str.equals("isotopecomposition")) {
            return "Isotope composition";
        } else if (str.equals("atomcount")) {
            String tstr = "Atom count";
            // With atomicNumber 6 and massNumber 13 the label becomes "Atom count (X) (m=13)",
            // where X is whatever MolAtom.symbolOf returns for 6; -1 in either field omits that
            // part.
            if (atomicNumber != -1) {
                tstr += " (" + MolAtom.symbolOf(atomicNumber) + ")";
            }
            if (massNumber != -1) {
                tstr += " (m=" + massNumber + ")";
            }
            return tstr;
        }

        return str;
    }

    /**
     * Returns true without computing anything; each result is computed by the analyser only when
     * its getter is called.
     */
    public boolean run() throws PluginException {
        return true;
    }

    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        // Each configured type is evaluated for fragment 0 and stored under its type name as the
        // string from getResultAsString, so a type that getResult rejects stops the loop with
        // PluginException.
        for (int i = 0; i < resultTypes.length; i++) {
            Object o = resultTypes[i];
            Object result = getResult(o, 0);
            mol.setProperty(o.toString(), getResultAsString(o, 0, result));
        }
        return mol;
    }

    public void standardize(Molecule mol) {
    }
}
