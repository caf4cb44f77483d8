package serpro.ppgd.irpf.nuvem;

/**
 * Usuario autenticado no gov.br, lido do token de acesso.
 */
public class UsuarioLogado {

    /**
     * Kept as given by the token, with no formatting or CPF check here.
     */
    private String cpf;

    private String nome;

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }
}
