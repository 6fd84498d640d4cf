package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.StringReader;
import java.util.Properties;

/** Does the part of the calculator host program, which is not in this project. */
public class ElementalAnalyserExample {

    /** Runs the plugin on ethanol and water with key=value parameters, such as single=true. */
    public static void main(String[] args) throws Exception {
        Properties params = new Properties();
        // Each argument becomes one line, so Properties.load reads one key=value per argument.
        params.load(new StringReader(String.join("\n", args)));
        Molecule mol = new Molecule();
        // The arguments are atomic number, mass number (0 for natural) and implicit H count: CH3,
        // CH2 and OH. The unbonded water O makes a second fragment.
        MolAtom c1 = new MolAtom(6, 0, 3), c2 = new MolAtom(6, 0, 2), o = new MolAtom(8, 0, 1);
        mol.add(c1);
        mol.add(c2);
        mol.add(o);
        mol.add(new MolAtom(8, 0, 2));
        mol.addBond(c1, c2);
        mol.addBond(c2, o);

        CalculatorPlugin plugin = new ElementalAnalyserPlugin();
        try {
            plugin.setParameters(params);
            plugin.setMolecule(mol);
            plugin.run();
            for (Object type : plugin.getResultTypes()) {
                System.out.println(plugin.getTypeString(type) + ": "
                                   + plugin.getResultAsString(type, 0, plugin.getResult(type, 0)));
            }
        } catch (PluginException e) {
            System.out.println("Error: " + e.getMessage());
        }
    }
}
