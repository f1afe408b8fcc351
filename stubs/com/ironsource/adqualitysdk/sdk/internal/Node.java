// Stand-in for the ad-quality SDK's syntax tree: each node only holds its parts, and nodes of one
// class with equal parts are equal, so the parser's caches share them.
package com.ironsource.adqualitysdk.sdk.internal;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

abstract class Node {
    final Object[] parts;

    Node(Object... parts) { this.parts = parts; }

    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Arrays.deepEquals(parts, ((Node) o).parts);
    }

    @Override public int hashCode() { return getClass().hashCode() * 31 + Arrays.deepHashCode(parts); }

    @Override public String toString() { return getClass().getSimpleName() + Arrays.deepToString(parts); }
}

abstract class Statement extends Node {
    Statement(Object... parts) { super(parts); }
}

abstract class ComparisonOperator extends Node {
    ComparisonOperator(Node left, Node right) { super(left, right); }

    public abstract boolean notEquals(String first, String second);

    public abstract boolean isNonZero(int value);

    public abstract String getSymbol();

    public abstract boolean referenceNotEquals(Object first, Object second);
}

final class ExpressionStatement extends Statement { ExpressionStatement(Node e) { super(e); } }
final class IfStatement extends Statement { IfStatement(Node c, Statement t, Statement e, byte depth) { super(c, t, e, depth); } }
final class ForStatement extends Statement { ForStatement(Node i, Node c, Node u, Statement b) { super(i, c, u, b); } }
final class WhileStatement extends Statement { WhileStatement(Node c, Statement b) { super(c, b); } }
final class ReturnStatement extends Statement { ReturnStatement(Node v) { super(v); } }
final class BreakStatement extends Statement { BreakStatement() { super(); } }
final class ContinueStatement extends Statement { ContinueStatement() { super(); } }
final class BlockNode extends Statement { BlockNode(ArrayList<Statement> s, byte depth) { super(s.toArray(), depth); } }
final class TryCatchStatement extends Statement { TryCatchStatement(BlockNode t, BlockNode c, IdentifierNode name) { super(t, c, name); } }
final class DeclarationStatement extends Statement { DeclarationStatement(ArrayList d) { super(d.toArray()); } }

final class IdentifierNode extends Node { IdentifierNode(String name) { super(name); } }
final class ConditionalNode extends Node { ConditionalNode(Node c, Node t, Node e) { super(c, t, e); } }
final class AddNode extends Node { AddNode(Node l, Node r) { super(l, r); } }
final class SubtractNode extends Node { SubtractNode(Node l, Node r) { super(l, r); } }
final class MultiplyNode extends Node { MultiplyNode(Node l, Node r) { super(l, r); } }
final class DivideNode extends Node { DivideNode(Node l, Node r) { super(l, r); } }
final class ModuloNode extends Node { ModuloNode(Node l, Node r) { super(l, r); } }
final class PostIncrementNode extends Node { PostIncrementNode(IdentifierNode v) { super(v); } }
final class PostDecrementNode extends Node { PostDecrementNode(IdentifierNode v) { super(v); } }
final class IndexAssignNode extends Node { IndexAssignNode(Node t, Node i, Node v) { super(t, i, v); } }
final class IndexAccessNode extends Node { IndexAccessNode(Node t, Node i) { super(t, i); } }
final class AssignNode extends Node { AssignNode(IdentifierNode t, Node v) { super(t, v); } }
final class CallArgumentsNode extends Node { CallArgumentsNode(String name, ArrayList args) { super(name, args.toArray()); } }
final class IntegerNode extends Node { IntegerNode(Integer v) { super(v); } }
final class LongNode extends Node { LongNode(Long v) { super(v); } }
final class DoubleNode extends Node { DoubleNode(Double v) { super(v); } }
final class BooleanNode extends Node { BooleanNode(Boolean v) { super(v); } }
final class StringNode extends Node { StringNode(String v) { super(v); } }
final class RegexNode extends Node { RegexNode(String v) { super(v); } }
final class EmptyNode extends Node { static final EmptyNode instance = new EmptyNode(); }
final class WrapperNode extends Node { WrapperNode(Node v) { super(v); } }
final class ArrayLiteralNode extends Node { ArrayLiteralNode(ArrayList items) { super(items.toArray()); } }
final class ObjectLiteralNode extends Node { ObjectLiteralNode(HashMap map) { super(map); } }
final class NotNode extends Node { NotNode(Node v) { super(v); } }
final class PartialMemberNode extends Node { PartialMemberNode(Node t, String name) { super(t, name); } }
final class MemberCallNode extends Node { MemberCallNode(Node t, String name, ArrayList params, ArrayList args) { super(t, name, params == null ? null : params.toArray(), args.toArray()); } }
final class EqualNode extends Node { EqualNode(Node l, Node r) { super(l, r); } }
final class LessNode extends Node { LessNode(Node l, Node r) { super(l, r); } }
final class GreaterNode extends Node { GreaterNode(Node l, Node r) { super(l, r); } }
final class LessOrEqualNode extends Node { LessOrEqualNode(Node l, Node r) { super(l, r); } }
final class GreaterOrEqualNode extends Node { GreaterOrEqualNode(Node l, Node r) { super(l, r); } }
final class LogicalAndNode extends Node { LogicalAndNode(Node l, Node r) { super(l, r); } }
final class LogicalOrNode extends Node { LogicalOrNode(Node l, Node r) { super(l, r); } }

/** Parses one item of a delimited list. */
interface ItemParser {
    Object parse(List tokens);
}

/** Parses one expression of a list: declarations, call arguments and member arguments alike. */
class ExpressionItemParser implements ItemParser {
    final ExpressionParser parser;
    ExpressionItemParser(ExpressionParser parser) { this.parser = parser; }
    @Override public Object parse(List tokens) { return parser.parseConditional(tokens); }
}

final class DeclarationParser extends ExpressionItemParser { DeclarationParser(ExpressionParser p) { super(p); } }
final class ArgumentListParser extends ExpressionItemParser { ArgumentListParser(ExpressionParser p) { super(p); } }
final class MemberArgumentParser extends ExpressionItemParser { MemberArgumentParser(ExpressionParser p) { super(p); } }

final class ObjectLiteralParser implements ItemParser {
    final ExpressionParser parser;
    ObjectLiteralParser(ExpressionParser parser) { this.parser = parser; }
    @Override public Pair parse(List tokens) { return ExpressionParser.parseObjectEntry(parser, tokens); }
}
