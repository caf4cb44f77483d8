package serpro.ppgd.irpf.nuvem.carneleao;

/**
 * Plain holder of the carne-leao record RegistroIR.
 */
public class RegistroIR {

	/**
	 * Kept as text, with no validation or padding here.
	 */
	private String nrReg;

	public String getNrReg() {
		return nrReg;
	}

	public void setNrReg(String nrReg) {
		this.nrReg = nrReg;
	}

}
