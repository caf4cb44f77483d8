/*
 * Mutable holder of seven String fields, each with a getter and a setter that store and return the
 * value as given. Nothing is parsed, trimmed or checked here, so a field is null until set and
 * keeps any text the caller supplies, including an empty string; the year and the CPF are kept as
 * text, not numbers.
 */
package serpro.ppgd.irpf.nuvem.carneleao;

public class Registro01 {

	private String nrReg;

	private String sistema;

	private String ano;

	private String nrCpf;

	private String nmNome;

	private String codOcupacaoPrincipal;

	private String nrRegProfissional;

	public String getNrReg() {
		return nrReg;
	}

	public void setNrReg(String nrReg) {
		this.nrReg = nrReg;
	}

	public String getSistema() {
		return sistema;
	}

	public void setSistema(String sistema) {
		this.sistema = sistema;
	}

	public String getAno() {
		return ano;
	}

	public void setAno(String ano) {
		this.ano = ano;
	}

	public String getNrCpf() {
		return nrCpf;
	}

	public void setNrCpf(String nrCpf) {
		this.nrCpf = nrCpf;
	}

	public String getNmNome() {
		return nmNome;
	}

	public void setNmNome(String nmNome) {
		this.nmNome = nmNome;
	}

	public String getCodOcupacaoPrincipal() {
		return codOcupacaoPrincipal;
	}

	public void setCodOcupacaoPrincipal(String codOcupacaoPrincipal) {
		this.codOcupacaoPrincipal = codOcupacaoPrincipal;
	}

	public String getNrRegProfissional() {
		return nrRegProfissional;
	}

	public void setNrRegProfissional(String nrRegProfissional) {
		this.nrRegProfissional = nrRegProfissional;
	}

}
