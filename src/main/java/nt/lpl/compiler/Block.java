/*
 * Holds a run of source lines as a single token; getInstructions gives a new Instructions over
 * them.
 */
package nt.lpl.compiler;

public final class Block extends CodeToken{
    private final CompilerUnit.SourceData[] data;

    Block(CompilerUnit.SourceData[] data) {
        this.data = data;
    }
    
    final CompilerUnit.Instructions getInstructions(){
        return new CompilerUnit.Instructions(data);
    }

    public final boolean isBlock() {
        return true;
    }
    
    @Override
    public final String toString(){
        StringBuilder sb = new StringBuilder();
        for (CompilerUnit.SourceData sd: data){
            int index = sd.idx;
            // idx is zeroed for the loop and restored after, so printing never moves a line's read
            // position.
            sd.idx = 0;
            for (CodeToken token : sd) {
                sb.append(token.getString()).append(" ");
            }
            sd.idx = index;
            sb.append("\n");
        }
        return sb.toString();
    }
}
